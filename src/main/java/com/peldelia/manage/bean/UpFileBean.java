package com.peldelia.manage.bean;

/**
 * An uploaded file as the storage endpoint answers it.
 */
public class UpFileBean {
    /**
     * Filled from JSON by name; renaming the field breaks parsing.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
