/*
 * Parses a single plan message found under the "planMessage" key by delegating to
 * GetPlanMessageParser.parse, so it shares that field mapping. Invalid JSON prints a stack trace
 * and returns an empty MessageData.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.MessageData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends Parser<MessageData> {

        @Override
        public MessageData parse(String responseString)
                        throws AuthenticationException, TransportException {
                MessageData result = new MessageData();
                try {
                        JSONObject messageJson = new JSONObject(responseString).optJSONObject("planMessage");
                        // A missing "planMessage" passes null, which the delegate logs and answers
                        // with an empty MessageData.
                        result = GetPlanMessageParser.parse(messageJson);
                } catch (JSONException e) {
                        e.printStackTrace();
                }

                return result;
        }

}
