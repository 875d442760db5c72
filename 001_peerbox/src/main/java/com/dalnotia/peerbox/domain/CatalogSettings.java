/*
 * Supplies fixed catalog request settings through getters: base address, catalog id, API version
 * and a page size of 2. The locale field takes SettingsManager's registration id each time an
 * instance is built.
 */
package com.dalnotia.peerbox.domain;

import com.dalnotia.peerbox.core.SettingsManager;

public final class CatalogSettings {

    private String baseUrl = "http://catalog.example/Catalog/";

    private String catalogId = "97";
    private String locale = SettingsManager.getInstance().getRegistrationId();

    private String apiVersion = "1";
    private int pageSize = 2;                        
   
    public final String getBaseUrl() {
        return this.baseUrl;
    }
   
    
    public final String getCatalogId() {
        return this.catalogId;
    }
    
    public final String getLocale() {
        return this.locale;
    }
    
    /**
     * Static, so it needs no instance; returns SettingsManager.loadCount as decimal text.
     */
    public static String getBuildTag() {
        return "" + SettingsManager.loadCount;
    }
    
    public final String getApiVersion() {
        return this.apiVersion;
    }
    
    public final int getPageSize() {
        return this.pageSize;
    }

}
