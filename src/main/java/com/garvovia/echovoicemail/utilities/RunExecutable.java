/*
 * Runs an external program with space-separated parameters and keeps its combined output. The
 * constructor builds the command list once, putting cmd /C before .bat files and bash before .sh
 * files. run starts the process; if the first start fails, it replaces the executable with the
 * path resolved by Configuration.getAbsolutePath and calls itself once more. run returns the exit
 * code and leaves the output text for getOutput.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.utilities.ApplicationLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RunExecutable {
    private Logger log = ApplicationLogger.getLogger();
    private String executable;
    private String path;
    private List<String> commands;
    private int numberOfRuns;
    private boolean isBat;
    private boolean isShell;
    private String output;

    public RunExecutable(String executable, String parameters, String path) {
        this.executable = executable;
        // Splitting on a single space gives an empty argument for each extra space ("a  b" gives
        // a, "", b), and an empty parameters string yields one empty argument.
        String[] params = parameters.split(" ");
        commands = new LinkedList<String>();
        this.path = path;
        numberOfRuns = 0;
        isBat = false;
        isShell = false;
        // Batch and shell scripts go through their interpreter, which puts the executable at index
        // 2 (cmd /C) or 1 (bash) of commands, not 0.
        if (executable.endsWith(".bat")) {
            isBat = true;
            commands.add("cmd");
            commands.add("/C");
        }else if(executable.endsWith(".sh")){
            isShell = true;
            // bash runs the script file with the parameters as its arguments
            commands.add("bash");
        }
        // Example: "run.bat" with "x y" gives [cmd, /C, run.bat, x, y].
        commands.add(executable);
        commands.addAll(Arrays.asList(params));
        log.info("ProcessBuilder will be called with following commands "
                + commands.toString());
    }

    public int run() throws IOException {
        log.info("About to start the ProcessBuilder");
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        // numberOfRuns counts every run call on this object and is never reset, so the
        // absolute-path retry happens only on the first start failure in the object's life.
        numberOfRuns++;
        processBuilder.redirectErrorStream(true);

        Process p = null;
        
        try {
            p = processBuilder.start();
            log.info("ProcessBuilder started");
        } catch (IOException e) {
            
            if (numberOfRuns > 1) {
                log.error("Could not run the executable file \""
                        + executable + "\"", e);
                throw new IOException("Could not run the executable file \""
                        + executable + "\"", e);
            }
            
            // retry once with the executable resolved against the configured path
            executable = Configuration.getAbsolutePath(path, executable);
            // Replaces the executable, which for .bat or .sh files stands after the interpreter.
            commands.set(isBat ? 2 : isShell ? 1 : 0, executable);
            log.info("Cannot run the executable file \""
                    + executable + "\" trying absolute path: " + executable);
            log.info("ProcessBuilder will be called with following commands "
                    + commands.toString());
            return run();
        }
        
        InputStream is = p.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String line;
        
        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators, so output lines "a" and "b" come out as "ab".
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        br.close();
        output = sb.toString();

        int exitCode = -1;
        try {
            // Here an interruption becomes an IOException rather than a -1 code.
            exitCode = p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException("Could not determine the exit code", e);
        }
        p.destroy();

        return exitCode;
    }
    
    public String getOutput(){
        return output;
    }

}
