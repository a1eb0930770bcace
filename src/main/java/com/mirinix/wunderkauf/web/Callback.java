/*
 * Command handler that receives named arguments and reports whether it handled them.
 */
package com.mirinix.wunderkauf.web;

import java.util.Map;

public interface Callback
{
    boolean call(Map<String, Object> args);
}
