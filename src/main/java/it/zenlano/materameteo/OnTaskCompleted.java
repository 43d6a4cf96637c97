package it.zenlano.materameteo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback of the AsyncTasks: the parsed result as a list of string maps, tagged with the request
 * that produced it.
 */
public interface OnTaskCompleted
{
    void onCompleted(ArrayList<HashMap<String, String>> result, String task);

    void onCancelled(String error);
}
