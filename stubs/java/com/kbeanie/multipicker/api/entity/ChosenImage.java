// Stand-in for com.kbeanie:multipicker (com.kbeanie.multipicker.api.entity.ChosenImage), not served here.
package com.kbeanie.multipicker.api.entity;

/**
 * Keeps only path and success, unlike the library's.
 */
public class ChosenImage {
    private final String originalPath;
    private final boolean success;

    public ChosenImage(String originalPath, boolean success) {
        this.originalPath = originalPath;
        this.success = success;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isSuccess() {
        return success;
    }
}
