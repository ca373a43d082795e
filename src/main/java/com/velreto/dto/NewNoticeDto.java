/*
 * Holds three unread counts set by one constructor. The message and prompt counts have setters, so
 * a caller can change them later, while the notice count is final.
 */
package com.velreto.dto;

/**
 * How many forum private messages, prompts and notices of the user are unread.
 */
public class NewNoticeDto {
    private int newPm;
    private int newPrompt;
    private final int newNotice;

    public NewNoticeDto(int newPm, int newPrompt, int newNotice) {
        this.newPm = newPm;
        this.newPrompt = newPrompt;
        this.newNotice = newNotice;
    }

    public int getNewPm() {
        return newPm;
    }

    public void setNewPm(int newPm) {
        this.newPm = newPm;
    }

    public int getNewPrompt() {
        return newPrompt;
    }

    public void setNewPrompt(int newPrompt) {
        this.newPrompt = newPrompt;
    }

    public int getNewNotice() {
        return newNotice;
    }
}
