/*
 * Receives Google Cloud Messaging data pushes and copies each known key of the Bundle into a local
 * string, which stays empty when the key is absent. It then branches on the "type" field.
 * Depending on the type, it clears or updates counters and request flags kept in Preferences and
 * broadcasts intents for other components: a "LOCATION_UPDATED" intent for matches and messages,
 * and a chat push intent carrying every message field. It shows a notification when the matching
 * preference is "Y". Separately, the service binds to the Play Store billing service when it is
 * created and unbinds when it is destroyed.
 */
package com.talrodor.androidpushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.NotificationHelper;
import com.android.slidingmenu.util.Preferences;
import com.quimica.android.R;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmService extends GcmListenerService {

    /**
     * Set from the binder when the connection is made and reset to null on disconnect; it stays
     * null until the asynchronous bind completes.
     */
    IInAppBillingService billingService;
    ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            billingService = IInAppBillingService.Stub.asInterface(iBinder);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            billingService = null;
        }
    };

    private void logMessage(String msg) {
        Log.d("HQM", "mensaje recibido: "+ msg);
    }

    @Override
    public void onDeletedMessages() {
        logMessage("Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        logMessage("Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        logMessage("Received GCM Message: " + data.toString());

        // Every field starts as an empty string, or false, so a missing key leaves a value that
        // the equals checks below can compare and that the accountTypeId parse skips.
        String strMessage = "";

        String imageUrl = "";
        String strMessageType = "";
        String strMessageID = "";
        String strSenderName = "";
        String strTimeStamp = "";
        String strSenderId = "";
        String senderFacebookId = "";
        String notification = "";
        String type ="";
        String messageTypeString = "";
        String strPicId = "";
        String strPrivatePicStatusId = "";

        String image = "";
        boolean bRequestToMe = false;
        String chatStatusId = "";
        String accountTypeId = "";
        if (data.containsKey("payload")) {
            strMessage = data.getString("payload");

        }
        if(data.containsKey("action")) {
            data.getString("action");
        }

        if (data.containsKey("mt")) {
            strMessageType = data.getString("mt");
        }
        if (data.containsKey("mid")) {
            strMessageID = data.getString("mid");
        }
        if (data.containsKey("sname")) {
            strSenderName = data.getString("sname");
        }
        if (data.containsKey("dt")) {
            strTimeStamp = data.getString("dt");
        }
        if (data.containsKey("sfid")) {
            senderFacebookId = data.getString("sfid");
        }
        if (data.containsKey("senderId")) {
            strSenderId = data.getString("senderId");
        }
        if (data.containsKey("image")) {
            image = data.getString("image");
        }
        if (data.containsKey("messageTypeId")) {
            messageTypeString = data.getString("messageTypeId");
        }
        if (data.containsKey("imageUrl")) {
            imageUrl = data.getString("imageUrl");
        }
        if (data.containsKey("picId")) {
            strPicId = data.getString("picId");
        }
        if (data.containsKey("privatePicStatusId")) {
            strPrivatePicStatusId = data.getString("privatePicStatusId");
        }
        if (data.containsKey("chatStatusId")) {
            chatStatusId = data.getString("chatStatusId");
        }
        if (data.containsKey("accountTypeId")) {
            accountTypeId = data.getString("accountTypeId");
        }
        if (data.containsKey("type")) {
            type = data.getString("type");
        }
        if (data.containsKey("notification")) {
            notification = data.getString("notification");
        }
        // GCM delivers every data field as a string, requestToMe as "true" or "false".
        if (data.containsKey("requestToMe")) {
            bRequestToMe = Boolean.parseBoolean(data.getString("requestToMe"));
        }
        Log.wtf("HQM", "type: " + type + " message: " + strMessage + " notification: " + notification
                + " accountTypeId: " + accountTypeId + " myId: " + senderFacebookId + " strSenderId: " + strSenderId);

        // A sender id of "2" sends a "unique_name" broadcast before, and independently of, the
        // type branches below, so it fires whatever the type is.
        if(strSenderId.equals("2")) {
            Log.wtf("RTE", "fotooooo validadaaaaaaaa, debo actualizar las preferencias de usuariosssssssss ");
            Intent intentLocation = new Intent("unique_name");
            intentLocation.putExtra("message","pruebaaaaaaaaaaaaaaaa desde GCS");
            this.getApplicationContext().sendBroadcast(intentLocation);
        }
        // Types compare case-insensitively. An empty or unknown type matches no branch, so apart
        // from the sender "2" broadcast nothing else happens.
        if (type.equalsIgnoreCase("like")) {
            // The cached like request is dropped first, so it is cleared even when accountTypeId
            // is empty or fails to parse.
            Preferences.removeString("request_want_to_me", GcmService.this);
            try {
                if (!accountTypeId.equals("")) {
                    // Account types above 2 get a like notification when "notification_wallas" is
                    // "Y"; types of 2 or less instead reset "counter_wallas" to "0". Example:
                    // accountTypeId "3" notifies and "2" resets.
                    if (Integer.parseInt(accountTypeId) > 2) {
                        if (Preferences.containsKey("notification_wallas", GcmService.this) && Preferences.getString("notification_wallas", GcmService.this).equals("Y")) {
                            NotificationHelper.showNotification(
                                    GcmService.this,
                                    getResources().getString(R.string.app_name), getResources().getString(R.string.message_notification_like_text),
                                    "", R.drawable.ic_launcher, null, null, MainActivity.class, 2);
                        }
                    } else {
                        Preferences.putString("counter_wallas", "0", GcmService.this);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase("match")) {
            Preferences.removeString("request_match", GcmService.this);
            Bitmap myBitmap = null;
            if(image!=null){
                // The sender's picture is fetched before the notification is built so that it can
                // be passed to showNotification as a bitmap.
                myBitmap = AppHelper.downloadBitmap(image);
            }
            Log.d("HQM", "match de " + strSenderName + " " + strSenderId + " avatar: " + image);
            String counter = null;

            if (Preferences.containsKey("counter_matchs", GcmService.this)) {
                counter = Preferences.getString("counter_matchs", GcmService.this);
            }
            // Each match takes one from "counter_wallas", floored at zero: "3" becomes "2", while
            // "0" or a missing key stays "0".
            int counterWallas = Integer.parseInt(Preferences.containsKey("counter_wallas", GcmService.this) ? Preferences.getString("counter_wallas", GcmService.this) : "0");
            if(counterWallas > 0) {
                counterWallas = counterWallas - 1;
            } else {
                counterWallas = 0;
            }
            Preferences.putString("counter_wallas", counterWallas + "", GcmService.this);
            // The match counter goes up by one: a stored "4" is parsed, becomes 5 and is written
            // back as "5"; with no key it starts at "1". The trailing + "" turns either branch
            // into a String.
            Preferences.putString("counter_matchs", (counter != null ? Integer.parseInt(counter) + 1 : "1") + "", GcmService.this);
            // Type "1" on LOCATION_UPDATED marks a match; the message branch sends the same action
            // with type "0".
            Intent intentLocation = new Intent("LOCATION_UPDATED");
            intentLocation.putExtra("type", "1");
            sendBroadcast(intentLocation);


            if(Preferences.containsKey("notification_matches", GcmService.this) && Preferences.getString("notification_matches", GcmService.this).equals("Y")) {
                NotificationHelper.showNotification(
                        GcmService.this,
                        getResources().getString(R.string.app_name), getResources().getString(R.string.message_notification_match_text),
                        "", R.drawable.ic_launcher, myBitmap, null, MainActivity.class, 3);
            }
        } else if (type.equalsIgnoreCase("favorite")) {
            // A favorite only clears the cached favorites request; no broadcast or notification
            // follows.
            Preferences.removeString("request_favorites", GcmService.this);
        } else if (type.equalsIgnoreCase("premium")) {
            // premium pushes need no handling
        } else if (type.equalsIgnoreCase("expired")) {
            // The pushed accountTypeId becomes the stored user status, and it is stored as an
            // empty string when the key was absent.
            Preferences.putString("user_status", accountTypeId + "", GcmService.this);
        } else if (type.equalsIgnoreCase("notification")) {
            Log.d("HQM", "notification : " + strMessage);
            // Generic notifications use the app name as both title and text; the payload itself
            // only reaches the log.
            NotificationHelper.showNotification(
                    GcmService.this,
                    getResources().getString(R.string.app_name), getResources().getString(R.string.app_name),
                    "", R.drawable.ic_launcher, null, null, MainActivity.class, 99);
        } else if (type.equalsIgnoreCase("message")){
            // Messages are counted unless chatStatusId is "3", using the same string increment as
            // the match counter: a stored "1" becomes "2".
            if(!chatStatusId.equals("3")){
                String counter = null;

                if (Preferences.containsKey("counter_messages", GcmService.this)) {
                    counter = Preferences.getString("counter_messages", GcmService.this);
                }

                Preferences.putString("counter_messages", (counter != null ? Integer.parseInt(counter) + 1 : "1") + "", GcmService.this);
            }
            // Other components listening for this action receive every parsed field; requestToMe
            // goes in as a boolean extra and all other fields as strings.
            Intent broadcast_intent = new Intent("com.embed.anddroidpushntificationdemo11.push");
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH", strMessage);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_ACTION", "");
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGETYPE", strMessageType);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGEID", strMessageID);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_SENDERNAME", strSenderName);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_DATETIME", strTimeStamp);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_FACEBOOKID", strSenderId);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_SENDERID", strSenderId);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGE_TYPE", messageTypeString);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGE_IMAGE", imageUrl);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGE_PIC_ID", strPicId);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGE_PRIVATE_PIC", strPrivatePicStatusId);
            broadcast_intent.putExtra("MESSAGE_FOR_PUSH_MESSAGE_CHAT_STATUS_ID", chatStatusId);
            broadcast_intent.putExtra("MESSAGE_REQUEST_TO_ME", bRequestToMe);
            Log.wtf("HQMParamsMessage", "strMessageType :" + strMessageType
                    +" strMessageID: "+ strMessageID
                    + " strSenderName: " + strSenderName + " strSenderId: " + strSenderId);
            Log.wtf("HQMParamsMessage", "messageType :" + messageTypeString
                    +" image: "+ imageUrl
                    + " picId: " + strPicId
                    + " privatePic: " + strPrivatePicStatusId);
            Log.wtf("HQM", "bbbbbbbbbbbbbbbbbbbbbbbbb");

            sendBroadcast(broadcast_intent);
            // A second broadcast reports the sender, the latest message text and its time; its
            // counter_messages extra is always "1", not the stored total.
            Intent intentLocation = new Intent("LOCATION_UPDATED");
            intentLocation.putExtra("type","0");
            intentLocation.putExtra("otherUserId",strSenderId);
            intentLocation.putExtra("lastestMessage",strMessage);
            intentLocation.putExtra("date",strTimeStamp);
            intentLocation.putExtra("counter_messages","1");

            sendBroadcast(intentLocation);

            // Message notifications need "notification_messages" set to "Y". Sender "2" is checked
            // first and always gets the plain message text. Otherwise, chat status "2" with
            // message type "2" shows the acceptance text, and status "3" with type "2" shows
            // nothing. Everything else gets the message text followed by the sender name.
            if (Preferences.containsKey("notification_messages", GcmService.this) && Preferences.getString("notification_messages", GcmService.this).equals("Y")) {
                if(strSenderId.equals("2")) {
                    NotificationHelper.showNotification(
                            GcmService.this,
                            getResources().getString(R.string.app_name), getResources().getString(R.string.message_notification_message_text) + " " + strSenderName,
                            "", R.drawable.ic_launcher, null, null, MainActivity.class, 1);
                } else if(chatStatusId.equals("2") && messageTypeString.equals("2")){
                    NotificationHelper.showNotification(
                            GcmService.this,
                            getResources().getString(R.string.app_name),  strSenderName + " acepto tu solicitud de chat.", "",
                            R.drawable.ic_launcher, null, null, MainActivity.class, 1);
                } else if(chatStatusId.equals("3") && messageTypeString.equals("2")){
                    // no notification for this chat status
                } else {
                    if(strSenderId.equals("1")) {
                        NotificationHelper.showNotification(
                                GcmService.this,
                                getResources().getString(R.string.app_name), getResources().getString(R.string.message_notification_message_text) + " " + strSenderName,
                                "", R.drawable.ic_launcher, null, null, MainActivity.class, 1);
                    }else {
                        NotificationHelper.showNotification(
                                GcmService.this,
                                getResources().getString(R.string.app_name), getResources().getString(R.string.message_notification_message_text) + " " + strSenderName,
                                "", R.drawable.ic_launcher, null, null, MainActivity.class, 1);
                    }
                }
            }
        }

    }

    @Override
    public void onSendError(String msgId, String error) {
        logMessage("Upstream message send error. Id=" + msgId + ", error" + error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The intent names the Play Store package explicitly, as bindService requires an explicit
        // intent; BIND_AUTO_CREATE starts the billing service if it is not running.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    public void onDestroy() {
        // Releases the connection bound in onCreate so that it does not outlive the service.
        super.onDestroy();
        if(serviceConnection != null){
            unbindService(serviceConnection);
        }
    }
}
