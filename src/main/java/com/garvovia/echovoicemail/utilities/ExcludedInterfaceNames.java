/*
 * Lower-case fragments of network interface display names; NetworkUtilities skips any interface
 * whose lower-cased display name contains one of them.
 */
package com.garvovia.echovoicemail.utilities;

public enum ExcludedInterfaceNames {
    LOOPBACK("loopback"), VPN("vpn"), PARALLELS("parallels"), VMWARE("vmware network adapter"), VIRTUAL_BOX("virtualbox"), HAMACHI("hamachi");
    
    private String lowerCaseName;
    
    private ExcludedInterfaceNames(String lowerCaseName) {
        this.lowerCaseName = lowerCaseName;
    }
    
    public String lowerCaseName() {
        return lowerCaseName;
    }
}
