/*
 * Wraps an event type and optional detail in a version-1 JSON envelope and renders it as a
 * self-invoking script that dispatches it as a window CustomEvent.
 */
package com.talvofen.billmate;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAppEvent {
  private final JSONObject envelope;

  public NativeAppEvent(String type, Object detail) throws JSONException {
    envelope = new JSONObject().put("version", 1).put("type", type);
    if (detail != null) envelope.put("detail", detail);
  }

  public String json() { return envelope.toString(); }

  /**
   * The JSON is passed as a quoted string literal and parsed in the page.
   */
  public String javascript() {
    return "(()=>{const event=JSON.parse(" + JSONObject.quote(json())
        + ");window.dispatchEvent(new CustomEvent(event.type,{detail:event.detail}));})()";
  }
}
