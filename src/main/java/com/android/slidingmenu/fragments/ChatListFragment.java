/*
 * Shows the user's chat list, fetched by a POST to /api/getAllChats with the stored session token
 * and refreshed on each resume and on swipe. Each response entry is sorted into one of two places:
 * rows shown in the list go into filteredChats, which also gets one extra highlight row marked by
 * userId "-1". The other entries go into activity.personsList and are counted on
 * activity.secondaryText. Tapping a highlight row sends its reserved1 value to handleMenuOption,
 * and tapping a chat opens ChatFragment. A long press runs showConfirmDialog, then deleteRelation
 * posts to /api/deleteRelationship and animates the row out. State is shared with MainActivity
 * through its cardsAdapter, personsList and fragmentManager fields, and with other code through
 * Preferences keys.
 */
package com.android.slidingmenu.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.adapters.FriendsAdapter;
import com.android.slidingmenu.landing.ChatLandingFragment;
import com.android.slidingmenu.landing.HighlightPhotoFragment;
import com.android.slidingmenu.landing.ShareFacebookFragment;
import com.android.slidingmenu.model.TaggedItem;
import com.android.slidingmenu.model.UserListResponse;
import com.android.slidingmenu.people.NearTabsFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.gson.Gson;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on activity being set before any listener or network callback runs, because every method
 * reads fields and strings from it.
 */
public class ChatListFragment extends Fragment {

    /**
     * Replaced outright by the server's result list on each successful load; the initial empty
     * list is only what exists before the first load.
     */
    public ArrayList<UserProfile> allChats = new ArrayList<>();
    /**
     * Stays null until a load succeeds, then is rebuilt from scratch each time. The adapter is
     * built from it, and deleteRelation removes rows from it by list position.
     */
    public ArrayList<UserProfile> filteredChats;
    public View rootView;
    public MainActivity activity;
    public ListView listView;
    public WaveSwipeRefreshLayout swipeRefreshLayout;
    public AVLoadingIndicatorView loadingIndicator;
    

    public ChatListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.person_fragment, container, false);

        // Keeps an activity that was assigned before the view is built; otherwise it casts the
        // result of getActivity() to MainActivity, which every later step relies on.
        if (activity == null)
            activity = (MainActivity) getActivity();

        ViewUtils.show(activity.titleText);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressBarAllChats);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.main_swipe);
        // Sets the refresh spinner colours and the wave colour that the swipe layout draws while
        // refreshing.
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefreshLayout.setWaveColor(Color.parseColor("#e2156c"));

        return rootView;
    }

    /**
     * Picks a uniform index in [0, size); with four items the index is 0 to 3. An empty list makes
     * nextInt(0) throw IllegalArgumentException, which loadAllChats catches and reports as a
     * server error.
     */
    public TaggedItem pickRandomItem(ArrayList<TaggedItem> taggedItems){

        Random random = new Random();
        int max = taggedItems.size();
        int randomInt = random.nextInt(max);
        TaggedItem randomItem = taggedItems.get(randomInt);

        return randomItem;
    }

    /**
     * Menu option 4 calls this to open the store dialog on the activity's fragment manager.
     */
    public void showStoreDialog(){

        StoreFragment storeFragment = new StoreFragment(activity, 1);
        storeFragment.show(activity.fragmentManager, "DialogStore.TAG");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resets the stored "counter_messages" value to the string "0" each time the view is
        // created.
        Preferences.putString("counter_messages", "0", activity);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Returns the adapter's row object, which is the same UserProfile held in
                // filteredChats, so the assignments below change the listed entry itself.
                UserProfile selectedChat = (UserProfile) listView.getItemAtPosition(position);
                if (selectedChat.userId != null && selectedChat.userId.equals("-1")) {
                    // For a highlight row, reserved1 holds the picked TaggedItem's id, and that id
                    // selects the case in handleMenuOption.
                    handleMenuOption(selectedChat.reserved1);
                } else {
                    // Moves the other participant's id, name and avatar into the userId, firstName
                    // and avatar fields before ChatFragment gets the object, and clears the unread
                    // count on the row.
                    selectedChat.numberMessageNotRead = "0";
                    selectedChat.userId = selectedChat.otherUserId;
                    selectedChat.firstName = selectedChat.name;
                    selectedChat.avatar = selectedChat.avatarUrl;
                    // Passes activity.cardsAdapter, which loadAllChats set, so the chat screen
                    // works with the adapter that shows this list.
                    ChatFragment chatFragment = new ChatFragment(activity, selectedChat, 3, activity.cardsAdapter, 1);
                    chatFragment.show(activity.fragmentManager, "ChatActivity.TAG");
                }
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View viewItem, final int position, long l) {

                final UserProfile selectedChat = (UserProfile) listView.getItemAtPosition(position);

                // The row's container view, which the removal animation scales out once the server
                // confirms the delete.
                final RelativeLayout containerView =  (RelativeLayout) viewItem.findViewById(R.id.containerRowChat);
                // Deletion is offered for every row but the highlight one (userId "-1"), and never
                // for the reserved otherUserId values "1" and "2". A match is deleted with service id
                // 5 and a direct chat with service id 7.
                if ((selectedChat.userId == null ||  !selectedChat.userId.equals("-1"))  && !selectedChat.otherUserId.equals("1") && !selectedChat.otherUserId.equals("2")){
                    // identificar si es match o chat para preguntar si desea eliminar una conversacion o un match
                    if (selectedChat.isMatch == 1) {
                        showConfirmDialog(activity.getString(R.string.safe_delete_match) +" "+ selectedChat.name + "?", 5, selectedChat.otherUserId, position, containerView);
                    } else {
                        showConfirmDialog(activity.getString(R.string.safe_delete_direct_chat) +" "+ selectedChat.name + "?", 7, selectedChat.otherUserId, position, containerView);
                    }
                }
                // Returning true consumes the long press, so the short-click listener does not
                // also open the chat.
                return true;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // The "service_execute" key acts as an in-flight flag, so repeated swipes start
                // only one request. loadAllChats removes it once any response or a network
                // failure is handled. Passing 0 keeps the central loading indicator
                // hidden while the swipe layout shows its own.
                if (!Preferences.containsKey("service_execute", activity)) {
                    Preferences.putString("service_execute", "Y", activity);
                    loadAllChats(0);
                }
            }
        });
    }


    /**
     * Shows a confirmation dialog that cannot be cancelled. Only the accept button calls
     * deleteRelation, passing menuOption as the serviceId string (5 for a match, 7 for a direct
     * chat); exit just closes the dialog.
     */
    public void showConfirmDialog(String viewTitle, final int menuOption, final String otherUserId, final int position, final RelativeLayout containerView){

            final Dialog dialog = new Dialog(activity, R.style.PauseDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // With cancelling disabled, the back key does not close the dialog, so the user must
            // choose one of the two buttons.
            dialog.setCancelable(false);
            // The transparent window background lets the modal_general layout's own shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.modal_general);
            TextView messageText = (TextView) dialog.findViewById(R.id.text);
            messageText.setText("" + viewTitle);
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
                    deleteRelation("" + menuOption, otherUserId, position, containerView);
                }
            });
            dialog.show();
    }


    /**
     * Posts the delete request, then, only when the server reports success, clears three cached
     * preference entries and animates the row out before removing it from filteredChats. A
     * blocking progress dialog stays up until a response or failure arrives.
     */
    public void deleteRelation(String serviceId, String otherUserId, final int position, final RelativeLayout containerView){

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("" + activity.getResources().getString(R.string.delete_relation));
        progressDialog.setCancelable(false);
        progressDialog.show();

        OkHttpClient client = new OkHttpClient();
        String urlBase = activity.getString(R.string.url_server);
        FormBody body = new FormBody.Builder()
                .add("sessionToken", "" + Preferences.getString("sessionToken", activity))
                .add("serviceId", serviceId)
                .add("otherUserId", otherUserId)
                .build();
        Request request = new Request.Builder()
                .url(urlBase+"/api/deleteRelationship")
                .post(body)
                .build();

        // OkHttp runs both callbacks on its own background thread, so all view work below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Dialog.dismiss posts to the dialog's own handler when it is called from a thread
                // other than the dialog's.
                progressDialog.dismiss();
                // Prepares a Looper on this callback thread and posts the UI work. It then quits
                // the Looper before calling loop(), so loop() returns at once because the quit is
                // already requested.
                Looper.prepare();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                progressDialog.dismiss();
                // The body can be read only once, so it is read into a string here and closed in
                // the finally block after the UI thread parses it.
                final String respuesta = response.body().string();
                if (response.isSuccessful()) {

                    Looper.prepare();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject jsonObject = new JSONObject(respuesta);
                                // getString turns a JSON boolean into text, so both true and
                                // "true" from the server match the comparison below.
                                String success = jsonObject.getString("success");
                                if (success.equals("true")) {

                                    // These stored entries are removed only when the server
                                    // reports success, before the row is animated away.
                                    Preferences.removeString("listPersons", activity);
                                    Preferences.removeString("listnewpersons", activity);
                                    Preferences.removeString("request_match", activity);
                                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.scale_remove_view);
                                    animation.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // Removal waits for the animation end so the row stays
                                            // visible while it scales out. position is the
                                            // long-press index captured earlier, and the adapter
                                            // is notified only if the activity holds one.
                                            filteredChats.remove(position);
                                            if (activity.cardsAdapter != null) {
                                                activity.cardsAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                    containerView.startAnimation(animation);
                                } else {

                                    // A reply with success other than "true" shows the same
                                    // check-internet dialog as a network failure.
                                    AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Closes the response body after the UI thread has handled the
                                // parse.
                                response.body().close();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                } else {

                    // On a non-2xx status only a toast appears; the progress dialog was already
                    // dismissed above.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Options 1 to 8 come from the highlight row's reserved1 value; any other value does nothing.
     */
    public void handleMenuOption(int option){

        switch (option){

            case 1:
                // Once the "share_facebook" key exists, the share dialog is no longer shown, only
                // a message that sharing was already done.
                if (!Preferences.containsKey("share_facebook", activity)){
                    ShareFacebookFragment shareFacebookFragment = new ShareFacebookFragment(activity);
                    shareFacebookFragment.show(activity.fragmentManager, "DialogFragmentShareFacebook.TAG");
                } else {
                    AppHelper.showModalDialog(activity, "", "" + activity.getString(R.string.share_facebook_done));
                }
                break;

            case 2:

                // A stored user_status of "1" leads to a prompt to upload a new photo; any other
                // status opens NearTabsFragment directly.
                if (Preferences.getString("user_status", activity).equals("1")){

                    final NiftyDialogBuilder dialogReloadPhoto = NiftyDialogBuilder.getInstance(activity);
                    dialogReloadPhoto.withTitle(null);
                    dialogReloadPhoto.withMessage(null);
                    dialogReloadPhoto.isCancelableOnTouchOutside(false);
                    dialogReloadPhoto.withDialogColor(Color.TRANSPARENT);
                    dialogReloadPhoto.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The dialog opens with a 400 ms shake effect; tapping outside it does not
                    // close it.
                    dialogReloadPhoto.withDuration(400);
                    dialogReloadPhoto.withEffect(Effectstype.Shake);
                    dialogReloadPhoto.setCustomView(R.layout.modal_general, activity);
                    TextView title_reload = (TextView) dialogReloadPhoto.findViewById(R.id.title);
                    TextView text_reload = (TextView) dialogReloadPhoto.findViewById(R.id.text);
                    title_reload.setText(AppHelper.getCapitalizedNickname(activity));
                    text_reload.setText("" + activity.getString(R.string.found_near_person_upload_photo));
                    Button exit_reload = (Button) dialogReloadPhoto.findViewById(R.id.exit);
                    exit_reload.setText(activity.getResources().getString(R.string.exit));
                    Button accept_reload = (Button) dialogReloadPhoto.findViewById(R.id.accept);
                    accept_reload.setText("" + activity.getResources().getString(R.string.update_photo));
                    exit_reload.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialogReloadPhoto.dismiss();
                        }
                    });
                    accept_reload.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialogReloadPhoto.dismiss();
                            // Both the accept button here and option 5 open ProfileFragment2;
                            // option 5 passes an extra argument of 1.
                            ProfileFragment2 profileFragment2 = new ProfileFragment2(activity);
                            activity.showFragment(profileFragment2);
                        }
                    });
                    dialogReloadPhoto.show();

                } else {
                    NearTabsFragment nearTabsFragment = new NearTabsFragment(activity);
                    if (nearTabsFragment != null)
                        activity.showFragment(nearTabsFragment);
                }
                break;

            case 3:
                HighlightPhotoFragment highlightPhotoFragment = new HighlightPhotoFragment(activity);
                highlightPhotoFragment.show(activity.fragmentManager, "DialogFragmentHighlightsPhoto.TAG");
                break;

            case 4:
                showStoreDialog();
                break;

            case 5:
                ProfileFragment2 profileFragment2 = new ProfileFragment2(activity, 1);
                activity.showFragment(profileFragment2);
                break;

            case 6:
                try {

                    // getPackageInfo throws NameNotFoundException when that package is not
                    // installed. The catch then opens the same page as an ordinary web address
                    // instead of the app link.
                    activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage/?fref=ts")));

                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/?fref=ts")));
                }
                break;

            case 7:
                ChatLandingFragment chatLandingFragment = new ChatLandingFragment(activity);
                chatLandingFragment.show(activity.fragmentManager, "DialogFragmentChat.TAG");
                break;

            case 8:

                // The rating dialog is shown only while no "rate_app" key has been stored.
                if (!Preferences.containsKey("rate_app", activity)){
                    activity.showRatingDialog();
                }
                break;
            default:
                break;
        }
    }


    /**
     * A value of 1 shows the central loading indicator; any other value, such as the 0 passed on
     * swipe, leaves it hidden. Every outcome clears the "service_execute" in-flight flag and stops
     * the swipe refresh animation.
     */
    public void loadAllChats(final int loadPrincipalProgress){

        if (loadPrincipalProgress == 1)
            ViewUtils.show(loadingIndicator);
        final OkHttpClient client = new OkHttpClient();
        String urlBase = activity.getString(R.string.url_server);
        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", "" + Preferences.getString("sessionToken", activity))
                .build();
        final Request request = new Request.Builder()
                .url(urlBase+"/api/getAllChats")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A network failure stops the swipe animation, hides the indicator, shows the
                // check-internet dialog and clears the in-flight flag, so the next swipe can
                // retry.
                Looper.prepare();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        ViewUtils.hide(loadingIndicator);
                        AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
                        Preferences.removeString("service_execute", activity);
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // Reads and logs the full body before the status check, so error bodies are logged
                // as well.
                final String respuesta = response.body().string();
                Log.d("chatAppT", "respuesta req chats todo el listado  " + respuesta);
                // The Looper prepared here is quit and looped at the end of onResponse, which
                // covers both the success and the error branch.
                Looper.prepare();
                if (response.isSuccessful()){

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // The refresh state and the in-flight flag are cleared before
                                // parsing, so a parse exception below still lets the next refresh
                                // run.
                                swipeRefreshLayout.setRefreshing(false);
                                Preferences.removeString("service_execute", activity);
                                // A body that does not match UserListResponse throws here and ends
                                // in the catch block, which shows the server-error toast.
                                UserListResponse persistentResult = new Gson().fromJson(respuesta, UserListResponse.class);
                                if (persistentResult.success) {

                                    allChats = persistentResult.results;
                                    filteredChats = new ArrayList<>();
                                    // personsList is emptied and rebuilt from this response, so
                                    // its size is the count of entries moved out of the visible
                                    // list.
                                    activity.personsList.clear();
                                    for(UserProfile eachChat: allChats){
                                        // Entries with chatTypeId 1, or with otherUserId "1" or
                                        // "2", are listed; every other entry goes to personsList.
                                        // For example, chatTypeId 2 with otherUserId "9" increases
                                        // the badge count by one. The badge is touched only when
                                        // at least one entry is moved, and otherwise keeps its
                                        // previous text and visibility.
                                        if (eachChat.chatTypeId == 1 || eachChat.otherUserId.equals("1") || eachChat.otherUserId.equals("2"))   {
                                            filteredChats.add(eachChat);
                                        } else {
                                            activity.personsList.add(eachChat);
                                            int newMessagesNr = activity.personsList.size();
                                            if (newMessagesNr > 0){
                                                ViewUtils.show(activity.secondaryText);
                                                activity.secondaryText.setText("" + newMessagesNr);
                                            } else {
                                                ViewUtils.hide(activity.secondaryText);
                                            }
                                        }
                                    }
                                    // When no entry qualifies, the list keeps whatever adapter it
                                    // already had, and no highlight row is added.
                                    if (filteredChats != null && filteredChats.size() > 0){

                                        // Uses UserProfile's natural ordering, reversed, so the
                                        // entries must be Comparable.
                                        Collections.sort(filteredChats, Collections.<UserProfile>reverseOrder());
                                        // One highlight item is chosen at random each load, so
                                        // repeated refreshes can show different highlight rows.
                                        ArrayList<TaggedItem> tags = AppHelper.getHighlightItems(activity);
                                        TaggedItem advertisementSelected = pickRandomItem(tags);
                                        UserProfile highlightAds = new UserProfile();
                                        // el userId = -1 services para item destacado en el listado de chats
                                        highlightAds.userId = "-1";
                                        highlightAds.reserved1 = advertisementSelected.id;
                                        highlightAds.reserved2 = advertisementSelected.count;
                                        highlightAds.avatarUrl = advertisementSelected.title;
                                        highlightAds.lastestMessage = advertisementSelected.imageUrl;
                                        highlightAds.name = "app";

                                        // With five chats the highlight row is inserted at index
                                        // 2, takes the date of the chat that was at index 2, and
                                        // the list grows to six. With two chats or fewer it goes
                                        // first and gets the current time.
                                        if (filteredChats.size() > 2){ // poner en la posision 3 el elemento en el listado de chat
                                            UserProfile datePerson = filteredChats.get(2);
                                            highlightAds.date = datePerson.date;
                                            filteredChats.add(2, highlightAds);
                                        } else { // si no hay mas miembros en el listado de chat  poner la fecha actual y ponerlo de primero
                                            // The date is formatted in the device's default time
                                            // zone.
                                            SimpleDateFormat dateformatStartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            highlightAds.date = dateformatStartDate.format(new Date());
                                            filteredChats.add(0, highlightAds);

                                        }
                                        // A new adapter is built on each successful load and
                                        // stored on the activity, so ChatFragment and
                                        // deleteRelation notify this same instance.
                                        activity.cardsAdapter = new FriendsAdapter(activity, filteredChats);
                                        listView.setAdapter(activity.cardsAdapter);
                                        activity.cardsAdapter.notifyDataSetChanged();
                                        ViewUtils.show(listView);
                                        }
                                } else {

                                    Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
                                }
                                // Hides the loading indicator after both a successful result and a
                                // success-false result.
                                ViewUtils.hide(loadingIndicator);
                            } catch (Exception e) {
                                ViewUtils.hide(loadingIndicator);
                                e.printStackTrace();
                                Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            } finally {
                                response.body().close();
                            }
                        }
                    });
                } else {
                    // A non-2xx status clears the same refresh state as a failure but shows a
                    // toast instead of a modal.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            ViewUtils.hide(loadingIndicator);
                            Preferences.removeString("service_execute", activity);
                            Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to analytics under the name "fragment all chats" on each resume.
        MyApplication.getInstance().trackScreen("fragment all chats");

        // The Handler is created on the main thread inside onResume, so the delayed load starts on
        // the UI thread.
        final Handler handler = new Handler();
        // Loads the list 300 ms after onResume() runs, showing the central loading indicator.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAllChats(1);
            }
        }, 300);
        // Keeps the soft keyboard hidden when this screen comes back into view.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

}
