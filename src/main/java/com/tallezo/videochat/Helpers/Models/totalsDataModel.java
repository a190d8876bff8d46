/*
 * Gson target for three counts under the keys idle, action and question.
 */
package com.tallezo.videochat.Helpers.Models;

public class totalsDataModel {
    public int idle;
    public int action;
    public int question;
}
