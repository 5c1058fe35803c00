/*
 * Keeps one RobotBluetooth per Bluetooth address and sends each request to the link for that
 * address, creating the link on first use.
 */
package com.meldebex.coderon;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class DeviceLinks {
    final MainActivity app; final Map<String,RobotBluetooth> links=new ConcurrentHashMap<>();
    DeviceLinks(MainActivity app){this.app=app;}
    JSONObject request(String method,JSONObject body) throws Exception {
        // Without an address in the body, the address stored under deviceId in the "bluetooth"
        // preferences is used, and getString throws when deviceId is absent.
        String address=body.optString("address"); if(address.isEmpty())address=app.getSharedPreferences("bluetooth",Context.MODE_PRIVATE).getString(body.getString("deviceId"),""); if(address.isEmpty())throw new IOException("\u00d6nce cihaz\u0131 Bluetooth ile ba\u011fla.");
        RobotBluetooth link=links.computeIfAbsent(address,key->new RobotBluetooth(app)); return link.request(method,body);
    }
    /**
     * Returns the tag of a connected link whose currentId matches, or "" otherwise.
     */
    String connection(String id){for(RobotBluetooth link:links.values())if(id.equals(link.currentId)&&link.connected())return link.connectionTag;return "";}
    void forget(String id){for(RobotBluetooth link:links.values())if(id.equals(link.currentId))link.disconnect();}
    /**
     * Clearing the map after closing means a later request builds fresh links.
     */
    void close(){for(RobotBluetooth link:links.values())link.close();links.clear();}
}
