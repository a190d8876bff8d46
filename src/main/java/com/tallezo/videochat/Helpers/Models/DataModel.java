/*
 * Gson target; with default naming the JSON keys must be verison, totals and actions.
 */
package com.tallezo.videochat.Helpers.Models;

import java.util.ArrayList;

public class DataModel {
    public int verison;
    public totalsDataModel totals;
    public ArrayList<ActionDataModel> actions;
}
