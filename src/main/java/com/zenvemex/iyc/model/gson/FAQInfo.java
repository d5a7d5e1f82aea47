/*
 * Holds one question-and-answer pair in public fields; the empty constructor leaves both null.
 */
package com.zenvemex.iyc.model.gson;

public class FAQInfo {

    public String question;
    public String answer;

    public FAQInfo() {

    }

    public FAQInfo(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
