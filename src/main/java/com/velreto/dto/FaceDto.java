/*
 * Derives every face from a number alone. Each FaceDto holds an index from 1 to FACE_COUNT, and
 * its symbol, picture name and regex are all built from it, so the three always agree. Only
 * getFaceData can create faces, since the constructor is private.
 */
package com.velreto.dto;

import java.util.ArrayList;

/**
 * A face (smiley) that can be put into a post: the code the text carries, {:smiley_N:}, and the
 * picture assets/face/smiley_N.png that shows it.
 */
public class FaceDto {
    private static final int FACE_COUNT = 16;
    private final int number;

    private FaceDto(int number) {
        this.number = number;
    }

    /** All faces, in the order the picker shows them. */
    public static ArrayList<FaceDto> getFaceData() {
        ArrayList<FaceDto> faces = new ArrayList<FaceDto>();
        // Runs from 1 through FACE_COUNT inclusive, giving smiley_1 to smiley_16.
        for (int i = 1; i <= FACE_COUNT; i++) {
            faces.add(new FaceDto(i));
        }
        return faces;
    }

    /** The code in the text, e.g. {:smiley_3:}. */
    public String getFaceSymbol() {
        return "{:" + getFaceName() + ":}";
    }

    /** The picture's name under assets/face/, without ".png". */
    public String getFaceName() {
        return "smiley_" + number;
    }

    /** A regular expression that matches exactly the code. */
    public String getFaceRegex() {
        // The braces are escaped because a bare "{" opens a repetition in a Java regular
        // expression.
        return "\\{:" + getFaceName() + ":\\}";
    }
}
