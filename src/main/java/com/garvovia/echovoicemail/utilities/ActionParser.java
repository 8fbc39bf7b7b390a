/*
 * Builds one Action from an XML string using SAX; the constructor parses at once and getAction
 * returns the result. startElement opens a fresh text buffer at each tag and creates the objects
 * that collect children: the action and the record, copy and executable tasks. endElement reads
 * the buffered text and either sets it on the open object or turns it into a condition or task.
 * Record, copy and executable tasks are added to the action only at their closing tags, after
 * their child elements have filled them.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActionParser extends DefaultHandler {

    private SAXParser saxParser;
    private StringBuilder stringBuilder;
    private String content;
    private Action action;
    private RecordFileTask recordTask;
    /** While set, path, dtmf and timeout belong to the record task and not to the action */
    private boolean insideRecordAudio;
    private CopyFileTask copyTask;
    private RunExecutableTask runExecutableTask;

    /**
     * Parsing runs inside the constructor, so malformed XML throws SAXException from here.
     */
    public ActionParser(String action) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // do not resolve external entities
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParser = saxParserFactory.newSAXParser();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(action));
        saxParser.parse(is, this);
    }

    public Action getAction() {
        return action;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String lName, // local name
            String qName, // qualified name
            Attributes attrs) throws SAXException {
        String element = qName;
        // The buffer is replaced at every start tag, so at an end tag it holds only the text after
        // the most recent start tag; for a leaf such as <goto>main</goto> that is "main".
        stringBuilder = new StringBuilder();
        // Tag names match without regard to case. Every later branch expects action to have been
        // created by an enclosing action element.
        if (element.equalsIgnoreCase("action")) {
            action = new Action();
        } else if (element.equalsIgnoreCase("busy")) {
            action.setCondition(new BusyCondition());
        } else if (element.equalsIgnoreCase("recordaudiofile")) {
            recordTask = new RecordFileTask();
            insideRecordAudio = true;
        } else if (element.equalsIgnoreCase("copyfile")) {
            copyTask = new CopyFileTask();
        } else if (element.equalsIgnoreCase("executable")){
            runExecutableTask = new RunExecutableTask();
        }

    }

    @Override
    public void endElement(String namespaceURI,
            String sName, // simple name
            String qName // qualified name
            ) throws SAXException {

        content = stringBuilder.toString();
        String element = qName;
        // dtmf and timeout serve two roles: inside recordaudiofile they end the recording,
        // elsewhere they trigger the action. Example:
        // <action><dtmf>1</dtmf><recordaudiofile><path>m.wav</path><timeout>30</timeout></recordaudiofile></action>
        // gives an action triggered by DTMF "1" that holds a record task to m.wav ending on
        // timeout 30.
        if (element.equalsIgnoreCase("dtmf")) {
            DtmfCondition cond = new DtmfCondition();
            cond.setDtmf(content);
            if (insideRecordAudio) {
                recordTask.setEndCondition(cond);
            } else {
                action.setCondition(cond);
            }
        } else if (element.equalsIgnoreCase("goto")) {
            GoToTask task = new GoToTask();
            task.setGoTo(content);
            action.addTask(task);
        } else if (element.equalsIgnoreCase("timeout")) {
            TimeoutCondition cond = new TimeoutCondition();
            // Integer.parseInt takes the raw text, so surrounding spaces or non-digits throw
            // NumberFormatException out of the parse; crop below follows the same rule.
            cond.setTimeout(Integer.parseInt(content));
            if (insideRecordAudio) {
                recordTask.setEndCondition(cond);
            } else {
                action.setCondition(cond);
            }
        } else if (element.equalsIgnoreCase("playaudiofile")) {
            PlayFileTask task = new PlayFileTask();
            task.setPlayAudioFile(content);
            action.addTask(task);
        } else if (element.equalsIgnoreCase("transfer")) {
            TransferTask task = new TransferTask();
            task.setUri(content);
            action.addTask(task);
        } else if (element.equalsIgnoreCase("recordaudiofile")) {
            action.addTask(recordTask);
            // Clearing the flag here sends any later dtmf or timeout back to the action itself.
            insideRecordAudio = false;
        } else if (element.equalsIgnoreCase("path")) {
            // path and crop set fields on the record task opened last, so they only make sense
            // inside a recordaudiofile element.
            recordTask.setAudioFile(content);
        } else if (element.equalsIgnoreCase("crop")) {
            recordTask.setCropTime(Integer.parseInt(content));
        } else if (element.equalsIgnoreCase("deletefile")) {
            DeleteFileTask deleteTask = new DeleteFileTask();
            deleteTask.setFileToDelete(content);
            action.addTask(deleteTask);
        } else if (element.equalsIgnoreCase("source")) {
            // source and destination fill the copy task opened last by a copyfile element.
            copyTask.setSourceFile(content);
        } else if (element.equalsIgnoreCase("destination")) {
            copyTask.setDestinationFile(content);
        } else if (element.equalsIgnoreCase("copyfile")) {
            action.addTask(copyTask);
        } else if (element.equalsIgnoreCase("app")) {
            // app and param fill the executable task opened last by an executable element.
            runExecutableTask.setExecutable(content);
        } else if (element.equalsIgnoreCase("param")) {
            runExecutableTask.setParameters(content);
        } else if (element.equalsIgnoreCase("executable")) {
            action.addTask(runExecutableTask);
        }
    }

    @Override
    public void characters(char buf[], int offset, int len)
            throws SAXException {
        // SAX may deliver one text run in several calls, so the pieces are appended rather than
        // assigned.
        stringBuilder.append(buf, offset, len);
    }
}
