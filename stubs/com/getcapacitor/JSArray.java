// Stand-in for Capacitor's JSArray: a JSONArray passed to and from the page.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
