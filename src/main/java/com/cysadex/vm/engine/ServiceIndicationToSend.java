/*
 * Base for outgoing indications. Each one is named by a DatatypesToSend value, optionally with a
 * query appended, and appendPostData wraps a subclass's getInnerPostData body in an object with
 * data and dataType keys. The nested enum maps datatypes to the server's names and routes a bad
 * request reply to a per-datatype handler. When no override applies, it treats the reply as an
 * expired session.
 */
package com.cysadex.vm.engine;

import android.content.Context;

import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ServiceIndicationToSend
{
    /**
     * Class containing common functionality for ServiceIndication to be sent to the server.
     */

    private final String mName;
    private static final Logger sLog = new Logger("ServiceIndicationToSend");

    ServiceIndicationToSend(DatatypesToSend datatype)
    {
        mName = datatype.getDatatype();
    }

    /**
     * With a query the name becomes datatype?query; for example, the permanent delete name ends in
     * ?folder=Trash.
     */
    ServiceIndicationToSend(DatatypesToSend datatype, String query)
    {
        mName = datatype.getDatatype() + "?" + query;
    }

    String getName()
    {
        return mName;
    }

    /**
     * Writes into the caller's builder. The inner body and the name are inserted unescaped, so the
     * body must already be valid JSON; a body of [1] and the name X give
     * {"data":[1],"dataType":"X"}.
     */
    void appendPostData(StringBuilder dataBuilder) throws VVMException
    {
        dataBuilder.append("{\"data\":");
        dataBuilder.append(getInnerPostData());
        dataBuilder.append(',');
        dataBuilder.append("\"dataType\":\"");
        dataBuilder.append(mName);
        dataBuilder.append("\"}");
    }

    protected abstract String getInnerPostData() throws VVMException;

    /**
     * Subclasses override this to report false when the server lacks the feature; SISendIdList
     * then does not queue the indication.
     */
    protected boolean isSupportedByServer()
    {
        return true;
    }

    /**
     * Denotes that a datatype is going to be sent to the server
     * 
     */
    public enum DatatypesToSend
    {
        CONTACTS("Contacts"),
        ICM("Meta_SubscriberDevice_MetaSphere_ICM"),
        BASE_INFORMATION("Msph_Subscriber_BaseInformation"),
        TRANSCRIPTION_SETTINGS("SubscriberTranscriptionSettings"),
        ALL_MESSAGES_TO_MARK_AS_READ("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsRead"),
        ALL_MESSAGES_TO_MARK_AS_UNREAD("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsUnread"),
        ALL_MESSAGES_TO_DELETE("Meta_Subscriber_MetaSphere_AllMessagesToDelete"),
        MESSAGE_SECURITY("Meta_Subscriber_MetaSphere_MessageSecurity")
        {
            @Override
            protected void processBadRequestError (JSONObject json,
                                                   Context context,
                                                   SICos siCos)
                    throws VVMException
            {
                SISendChangePassword.handleInvalidPassword(json, context, siCos);
            }
        },
        /**
         * Overrides the default so a failed undelete shows a restore error instead of ending the
         * session.
         */
        ALL_MESSAGES_TO_UNDELETE("Meta_Subscriber_MetaSphere_AllMessagesToUndelete")
        {
            @Override
            protected void processBadRequestError (JSONObject json,
                                                   Context context,
                                                   SICos siCos)
                    throws VVMException
            {
                SISendUndelete.processErrorResponse(json, context);
            }
        };

        private String mDatatype;

        DatatypesToSend(String datatype)
        {
            mDatatype = datatype;
        }

        public String getDatatype()
        {
            return mDatatype;
        }

        /**
         * Default for every constant without an override: a bad request is taken to mean the
         * session has expired.
         */
        protected void processBadRequestError(JSONObject json, Context context, SICos siCos)
                throws VVMException
        {
            sLog.warn("Bad request response from server - assume session expired");

            throw new VVMSessionExpiredException();
        }

        /**
         * Handles a bad request response from the server
         *
         * @param response The response to process
         * @throws VVMException Throws an exception if the error is fatal
         */
        static void handleBadRequest (String response,
                                      Context context,
                                      SICos siCos)
                throws VVMException
        {
            sLog.debug("Handling bad request response from server" + response);

            try
            {
                JSONObject responseJSON = new JSONObject(response);

                // Given a bad request for a datatype, we'll invoke the
                // handler for the datatype of the first element in the
                // data array.

                JSONArray data = responseJSON.getJSONArray("data");
                // Only the dataType of the first data entry selects the handler; later entries are
                // ignored.
                String datatype = data.getJSONObject(0).getString("dataType");
                // A linear search over every constant. A name that matches none lets the method
                // return normally, with no handler called and no exception thrown.
                for (DatatypesToSend dt : DatatypesToSend.values())
                {
                    if (dt.getDatatype().equals(datatype))
                    {
                        sLog.debug("Handle bad request for datatype ", datatype);
                        dt.processBadRequestError(responseJSON, context, siCos);
                    }
                }
            }
            catch (JSONException e)
            {
                // If we can't understand the response, assume this is a
                // expired session issue
                sLog.warn("Could not extract datatype - assume session expired");

                // Unparseable replies, a missing data key or an empty array all end up here.
                throw new VVMSessionExpiredException();
            }
        }
    }
}
