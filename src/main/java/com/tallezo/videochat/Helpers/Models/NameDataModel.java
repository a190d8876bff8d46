/*
 * Gson target read from the JSON keys ver and names.
 */
package com.tallezo.videochat.Helpers.Models;

import java.util.ArrayList;

public class NameDataModel {
    public int ver;
    public ArrayList<String> names;
}
