/*
 * Holds only the path of a picked picture file, and is Serializable so it can be written with Java
 * serialization.
 */
package com.velreto.dto;

import java.io.Serializable;

/**
 * A picture file picked to go with a post.
 */
public class BBSFileData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String filePath;

    public BBSFileData(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
