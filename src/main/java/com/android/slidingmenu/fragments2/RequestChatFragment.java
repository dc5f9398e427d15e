/*
 * Shows the chat requests held in the activity's personsList. A tap on a row opens a chat, and a
 * long press deletes the request after confirmation. A button opens the game screen from the empty
 * state. onCreateView binds the views and publishes the empty-state container on the activity as
 * tabContainer. onViewCreated wires the listeners and resets a stored message counter. onResume
 * rebuilds the adapter over the same shared list each time. A deletion posts to the server, and on
 * success it removes the row by index from that list and updates the badge count that the tab
 * fragment left in the activity's secondaryText.
 */
package com.android.slidingmenu.fragments2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.TimeUtils;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.utility.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.quimica.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestChatFragment extends Fragment {


    public View rootView;
    public TextView titleText, descText;
    /**
     * Filled from getActivity() in onCreateView when still null; every other method relies on it.
     */
    public MainActivity mainActivity;
    public Button playButton;
    public ListView listView;
    /**
     * Created in onResume only when there are requests, so it can still be null when
     * deleteRelation's callback runs.
     */
    public RequestAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment machinery.
        rootView = inflater.inflate(R.layout.request_chat_fragment, container, false);
        if(mainActivity == null){
            mainActivity = (MainActivity) getActivity();
        }
        ViewUtils.show(mainActivity.titleText);
        listView = (ListView)rootView.findViewById(R.id.listView);
        // Stored on the activity rather than locally so onResume and deleteRelation's callback can
        // show or hide the empty state.
        mainActivity.tabContainer = (LinearLayout)rootView.findViewById(R.id.containerNoRequestChat);
        descText = (TextView) rootView.findViewById(R.id.txtDescRequestChat);
        titleText = (TextView) rootView.findViewById(R.id.txtTitleRequestChat);
        playButton = (Button) rootView.findViewById(R.id.btnPLayWalla);
        // Clears any text transformation, such as an all-caps one from the theme, so the label
        // shows as written.
        playButton.setTransformationMethod(null);
        playButton.setTypeface(FontUtils.getTypeface(mainActivity));
        titleText.setTypeface(FontUtils.getTypeface(mainActivity));
        descText.setTypeface(FontUtils.getTypeface(mainActivity));

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Resets the stored counter to "0" each time this view is created.
        Preferences.putString("counter_messages", "0", mainActivity);
        // item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,final int position, long id) {

                // The item is the list element itself, so these assignments change the entry in
                // personsList. The unread count is reset to "0", and otherUserId, name and
                // avatarUrl are copied into the userId, firstName and avatar fields that are
                // handed to ChatFragment.
                UserProfile selectedRequest = (UserProfile) listView.getItemAtPosition(position);
                selectedRequest.numberMessageNotRead = "0";
                selectedRequest.userId = selectedRequest.otherUserId;
                selectedRequest.firstName = selectedRequest.name;
                selectedRequest.avatar = selectedRequest.avatarUrl;
                ChatFragment newFragment = new ChatFragment(mainActivity, selectedRequest, 4,
                        RequestChatFragment.this, position, adapter);
                newFragment.show(mainActivity.fragmentManager, "ChatActivity.TAG");


            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                final UserProfile selectedRequest = (UserProfile) listView.getItemAtPosition(position);
                // The constant 7 travels through showConfirmDialog into deleteRelation as the
                // serviceId form field.
                showConfirmDialog("¿Estas seguro de eliminar esta solicitud?", 7,
                        selectedRequest.otherUserId, position);

                // Returning true consumes the long press so the item click listener does not also
                // fire.
                return true;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showFragment(new GameFragment(mainActivity));
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // personsList must be non-null here. A new adapter wraps the same list on every resume, so
        // rows reflect any changes made while the fragment was paused.
        if(mainActivity.personsList.size() > 0){
            adapter = new RequestAdapter(mainActivity, mainActivity.personsList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            ViewUtils.show(listView);
            ViewUtils.hide(mainActivity.tabContainer);
        }else{
            ViewUtils.show(mainActivity.tabContainer);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only the two buttons close it.
     * Accept dismisses first and then starts the deletion, passing serviceId as a string.
     */
    public void showConfirmDialog(final String message, final int serviceId,
            final String otherUserId, final int position) {
        final Dialog dialog = new Dialog(mainActivity, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.modal_general);
        TextView textMessage = (TextView) dialog.findViewById(R.id.text);
        textMessage.setText(message + "");
        Button exitButton = (Button) dialog.findViewById(R.id.exit);
        Button acceptButton = (Button) dialog.findViewById(R.id.accept);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                deleteRelation(serviceId + "", otherUserId, position);
            }
        });

        dialog.show();
    }

    /**
     * The progress dialog is not cancelable and stays up until one of the OkHttp callbacks
     * dismisses it. enqueue runs those callbacks on a background thread, so every view change is
     * posted through runOnUiThread.
     */
    public void deleteRelation(String serviceId, String otherUserId, final int position) {

        final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setMessage(""+mainActivity.getResources().getString(R.string.delete_relation));
        progressDialog.setCancelable(false);
        progressDialog.show();

        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", "" + Preferences.getString("sessionToken", mainActivity))
                .add("serviceId", serviceId)
                .add("otherUserId", otherUserId)
                .build();

        // The endpoint is the server base URL from resources with /api/deleteRelationship
        // appended.
        Request request = new Request.Builder()
                .url(mainActivity.getString(R.string.url_server) + "/api/deleteRelationship")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            // On a network failure no list state changes, and only the check_internet modal is
            // shown.
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppHelper.showModalDialog(mainActivity, "",
                                mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            public void onResponse(Call call,  final Response response) throws IOException {
                progressDialog.dismiss();
                // The body is read fully on the background thread before posting, because OkHttp's
                // string() consumes the stream and can only be called once.
                final String responseText = response.body().string();
                Log.d("quimicaT", "respuesta eliminar relacion: " + responseText);
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            JSONObject json = new JSONObject(responseText);
                            // getString throws JSONException when success is absent, which is
                            // caught and only printed. Any value other than "true" shows the
                            // check_internet modal.
                            String success = json.getString("success");
                            if (success.equals("true")) {
                                // Both stored list preferences are removed on success.
                                Preferences.removeString("listPersons", mainActivity);
                                Preferences.removeString("listnewpersons", mainActivity);
                                // Removes by the int index captured at the long press, which picks
                                // List.remove(int) rather than remove(Object). For example, with
                                // three requests and a long press on index 1, the list drops to
                                // two and the badge shows "2".
                                mainActivity.personsList.remove(position);
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                                int size = mainActivity.personsList.size();
                                // When the last request is gone, the badge is hidden and the
                                // empty-state container is shown instead of a "0".
                                if(size == 0){
                                    ViewUtils.hide(mainActivity.secondaryText);
                                    if(mainActivity.tabContainer != null){
                                        ViewUtils.show(mainActivity.tabContainer);
                                    }
                                }else{
                                    if(mainActivity.secondaryText != null){
                                        mainActivity.secondaryText.setText(""+size);
                                    }

                                }

                            }else {
                                AppHelper.showModalDialog(mainActivity, "",
                                        mainActivity.getResources()
                                            .getString(R.string.check_internet));
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Backed by the list it is given, which from onResume is mainActivity.personsList, so removals
     * there show after notifyDataSetChanged.
     */
    public class RequestAdapter extends ArrayAdapter<UserProfile> {

        public Context context;
        public List<UserProfile> items;

        public RequestAdapter(Context context, List<UserProfile> items) {
            super(context, R.layout.row_friends, items);
            this.context = context;
            this.items = items;

        }



        /**
         * Caches one row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            public ImageView avatar;
            public TextView nameText, messageText, dateText, numMessagesText;
            public RelativeLayout container;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Fonts are set only when a row is first inflated; recycled rows already carry them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.row_friends, parent, false);

                holder.nameText = (TextView)convertView.findViewById(R.id.txtNameUser);
                holder.avatar = (ImageView)convertView.findViewById(R.id.imgUser);
                holder.messageText = (TextView)convertView.findViewById(R.id.txtMessage);
                holder.dateText = (TextView)convertView.findViewById(R.id.txtDate);
                holder.numMessagesText = (TextView)convertView.findViewById(R.id.txtNumMessages);
                holder.container = (RelativeLayout)convertView.findViewById(R.id.containerRowChat);

                holder.nameText.setTypeface(FontUtils.getTypeface(context));
                holder.messageText.setTypeface(FontUtils.getTypeface(context));
                holder.dateText.setTypeface(FontUtils.getTypeface(context));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UserProfile user = getItem(position);
            if (user != null) {
                // A non-empty avatarUrl is loaded with no_foto as a placeholder. An empty one
                // shows the launcher icon, and both are cropped to a circle.
                if (!user.avatarUrl.isEmpty() && user.avatarUrl.length()>0) {
                    Picasso.with(context).load(user.avatarUrl).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.avatar);
                }  else {
                    Picasso.with(context).load(R.drawable.ic_launcher).transform(new CircleTransformation()).into(holder.avatar);
                }

                // The trimmed message is URL-decoded as UTF-8, so "Hola%20t%C3%BA" becomes "Hola
                // tú" and a "+" becomes a space. A malformed escape throws
                // IllegalArgumentException, which is caught, leaving the trimmed text as it was.
                String lastestMessageDecode = user.lastestMessage.trim();
                try {
                    lastestMessageDecode = URLDecoder.decode(lastestMessageDecode, "UTF-8");
                }catch (IllegalArgumentException ex){
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                holder.nameText.setText(""+user.name);
                // Messages of type "3" show a fixed label instead of their content.
                if(user.messageTypeId != null && user.messageTypeId.equals("3")){
                    holder.messageText.setText("Solicitud de foto privada");
                }else{
                    // Html.fromHtml interprets markup in the message, and the string concatenation
                    // keeps only its plain text.
                    holder.messageText.setText(""+ Html.fromHtml(lastestMessageDecode));
                }
                holder.dateText.setText(""+ TimeUtils.formatDate(user.date));

                // The unread badge is hidden for a null or "0" count and otherwise shows the raw
                // string.
                if(user.numberMessageNotRead == null || user.numberMessageNotRead.equals("0")){
                    ViewUtils.hide(holder.numMessagesText);
                }else{
                    ViewUtils.show(holder.numMessagesText);
                    holder.numMessagesText.setText(""+user.numberMessageNotRead);
                }

            }
            // The listener is reattached on every bind, so a recycled row always opens the dialog
            // for its current user.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserDialog(user);
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * The progress bar inside the dialog is hidden whether the image loads or fails, so it
         * never stays spinning.
         */
        public void showUserDialog(final UserProfile user) {

            final Dialog dialog = new Dialog(mainActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.custom_dialog_friend);
            final ProgressBar progressBar =(ProgressBar)dialog.findViewById(R.id.progressBarFriend);
            TextView nameSite = (TextView) dialog.findViewById(R.id.name_site);
            nameSite.setText("" + user.name);
            nameSite.setTypeface(FontUtils.getTypeface(mainActivity));
            ImageView imageSite = (ImageView) dialog.findViewById(R.id.image_site);
            Picasso.with(mainActivity).load(user.avatarUrl).placeholder(R.drawable.no_foto).into(imageSite, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    ViewUtils.hide(progressBar);
                }

                @Override
                public void onError() {
                    ViewUtils.hide(progressBar);
                }
            });

            ImageView chatImageView = (ImageView) dialog.findViewById(R.id.email);
            chatImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Copies the same fields as the row click does, but uses ChatFragment's
                    // two-argument constructor.
                    user.userId = user.otherUserId;
                    user.firstName = user.name;
                    user.avatar = user.avatarUrl;
                    ChatFragment newFragment = new ChatFragment(mainActivity, user);
                    newFragment.show(mainActivity.fragmentManager, "ChatActivity.TAG");
                }
            });
            ImageView profileImageView = (ImageView) dialog.findViewById(R.id.call);
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Users with otherUserId "1" or "2" are not opened as profiles; those ids get
                    // the message_no_profile modal instead, and the dialog stays open.
                    if(!user.otherUserId.equals("1") && !user.otherUserId.equals("2")) {
                        dialog.dismiss();
                        user.userId = user.otherUserId;
                        user.firstName = user.name;
                        user.avatar = user.avatarUrl;
                        ProfileFragment profileFragment = new ProfileFragment(mainActivity,
                                user, 4);
                        profileFragment
                                .show(mainActivity.fragmentManager,
                                        "DetailProfileFragment.TAG");
                    } else {
                        AppHelper.showModalDialog(
                                mainActivity,
                                "",
                                ""
                                + mainActivity.getResources().getString(
                                        R.string.message_no_profile));
                    }

                }
            });


            dialog.show();
        }

    }
}
