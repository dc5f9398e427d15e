/*
 * Shows a one-to-one chat with chatUser as a full-screen dialog. Each onResume posts to
 * /api/getChat, stores the returned history in the messages list and binds it through
 * MessageAdapter, which draws each message as a text bubble, a chat-request card or a
 * private-photo card. While resumed, a broadcast receiver appends pushed messages from the same
 * partner to that list. Sending, chat requests, photo requests, answers to requests, reports and
 * feedback each go through an OkHttp POST whose callback hops to the UI thread. Those callbacks
 * and the receiver all read and rewrite chatUser.chatStatusId, which decides what the send button
 * and the request rows do.
 */
package com.talrodor.androidpushnotifications;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.ImageViewerDialog;
import com.android.slidingmenu.adapters.FriendsAdapter;
import com.android.slidingmenu.adapters.OptionChatAdapter;
import com.android.slidingmenu.adapters.PrivatePhotoAdapter;
import com.android.slidingmenu.adapters.ProfileListAdapter;
import com.android.slidingmenu.adapters.ReportAdapter;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.fragments2.ChatTabsFragment;
import com.android.slidingmenu.fragments2.RequestChatFragment;
import com.android.slidingmenu.fragments2.RequestChatFragment.RequestAdapter;
import com.android.slidingmenu.model.ReportReasonItem;
import com.android.slidingmenu.model.HomeResponse;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.PhotoInfo;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.utility.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quimica.android.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers show it through a FragmentManager. The parameterised constructors only store the
 * activity, the chat partner and the adapters or parent screen to notify; the views are built
 * later in onCreateView and onViewCreated. It also acts as the click listener for the send button,
 * the avatar, the back arrow, the name, the feedback button and the text field, and onClick tells
 * them apart by view id.
 */
public class ChatFragment extends DialogFragment implements View.OnClickListener {
    public View rootView;
    public UserProfile chatUser;
    private ListView messagesList;
    public ListView optionsList;
    private EmojiconEditText messageInput;
    public RelativeLayout photoPreviewContainer;
    public LinearLayout bottomBar;
    public LinearLayout backOptionsContainer;
    public LinearLayout optionsContainer;
    public LinearLayout feedbackOptionsContainer;
    public LinearLayout requestUserContainer;
    public LinearLayout privatePhotosContainer;
    public LinearLayout passGoldContainer;
    public GridView privatePhotosGrid;
    public RelativeLayout moreVerticalContainer;
    private RelativeLayout moreOptionsContainer;
    public PrivatePhotoAdapter privatePhotosAdapter;
    public FriendsAdapter chatAdapter;
    public ProgressWheel chatProgress;
    public ProgressBar userImageProgress;
    private MessageAdapter messageAdapter;
    private ImageView senderImage;
    private ImageView backButton;
    private ImageView userImage;
    private ImageView emojiButton;
    private ImageView sendButton;
    private ImageView moreOptionsButton;
    private TextView senderNameText;
    private TextView privatePicturesCountText;
    private TextView privatePicturesDescText;
    private TextView passGoldText;
    private TextView provinceText;
    private TextView hintText1;
    private TextView hintText2;
    private Button feedbackButton;
    private Button closePhotosButton;
    private BroadcastReceiver pushReceiver;
    public IntentFilter pushFilter;
    private String otherUserId;
    private String otherUserPhotoUrl;
    private String myUserId;
    private String myAvatarUrl;
    /**
     * History shown in the chat. loadChat replaces this reference with the server results and
     * builds MessageAdapter on that same list, so later adds from the push receiver and
     * appendMessage reach the adapter. onStop and goBack clear it.
     */
    private ArrayList<PushMessage> messages = new ArrayList<>();
    /**
     * Rebuilt after each successful send from the bodies of messages not sent by myUserId. Its
     * size drives the one-time rating prompt in insertMessage.
     */
    public ArrayList<String> otherMessages = new ArrayList<>();
    public TextView requestCountText;
    public TextView waitTimeText;
    public TextView requestTitleText;
    /**
     * Countdown started by loadWaitTime when no chat requests are left. It is kept here so goBack
     * and onStop can cancel it.
     */
    public WaitTimer waitTimer;
    /**
     * Entry mode chosen by the caller. Types 1, 2 and 3 send text directly from onClick, and type
     * 4 goes through the request-limited flow. goBack reopens the chat tabs only for type 1, and
     * loadChat shows the lock button for types 2 and 3.
     */
    public int chatType = 0;
    /**
     * Set when a private photo request is accepted, either by this user in respondToPhotoRequest
     * or by a pushed picture status of "2". goBack then opens the partner's profile once and
     * clears the flag.
     */
    public boolean needsRefresh = false;
    /**
     * Number of private pictures the partner has, copied from loadChat. Zero makes the lock button
     * show an explanatory dialog instead of loading the gallery.
     */
    public int lockCount = 0;
    /**
     * Chat requests left, as reported by loadChat or reset by WaitTimer when its countdown ends.
     * It stays -1 until the first load finishes. In type 4 chats a new request can only start
     * while this is above zero.
     */
    public int remainingRequests = -1;
    public Animation buttonAnimation;
    /**
     * Index of this chat in mainActivity.personsList when it was opened from the requests screen.
     * Accepting the request or deleting the relationship removes the entry at this index.
     */
    public int requestPosition = -1;
    /**
     * The last locally sent message, rebuilt by appendMessage on each successful send.
     */
    private PushMessage lastMessage;
    /**
     * Request kind passed by the FriendsAdapter constructor. A value of 1 stops goBack from
     * opening the profile.
     */
    public int requestType = -1;
    public MainActivity mainActivity;
    public ProfileListAdapter optionsAdapter;
    public RequestAdapter requestsAdapter;
    public RequestChatFragment requestsHolder;
    /**
     * Screen that opened this chat; goBack dismisses it after opening a fresh profile.
     */
    public DialogFragment parentFragment;
    public RelativeLayout mainChatContainer;

    /**
     * The framework requires a public no-argument constructor. With it, onCreateView takes the
     * activity from getActivity.
     */
    public ChatFragment() {
    }

    /**
     * The parameterised constructors differ only in which collaborators they store: chatType, a
     * parent dialog, the chat-list adapter, the options adapter, or the requests screen with its
     * adapter and row index. Anything not passed keeps its field default, such as chatType 0,
     * requestType -1 or requestPosition -1.
     */
    public ChatFragment(MainActivity mainActivity, UserProfile chatUser) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
    }

    public ChatFragment(MainActivity mainActivity, UserProfile chatUser, int type) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
        this.chatType = type;
    }

    public ChatFragment(MainActivity mainActivity, UserProfile chatUser, int type, DialogFragment parent) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
        this.chatType = type;
        this.parentFragment = parent;
    }

    /**
     * Used from a friends list. The adapter is refreshed once initViews runs, when a message from
     * the partner arrives and when this user sends one.
     */
    public ChatFragment(MainActivity mainActivity, UserProfile chatUser, int type, FriendsAdapter adapter, int requestType) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
        this.chatType = type;
        this.chatAdapter = adapter;
        this.requestType = requestType;
    }

    public ChatFragment(MainActivity mainActivity, UserProfile chatUser, int type, ProfileListAdapter adapter) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
        this.chatType = type;
        this.optionsAdapter = adapter;
    }

    /**
     * Used from the requests screen. position indexes mainActivity.personsList, and that entry is
     * removed once the request is accepted or the relationship deleted.
     */
    public ChatFragment(MainActivity mainActivity, UserProfile chatUser, int type, RequestChatFragment requestsHolder, int position, RequestAdapter adapter) {
        this.mainActivity = mainActivity;
        this.chatUser = chatUser;
        this.chatType = type;
        this.requestsHolder = requestsHolder;
        this.requestPosition = position;
        this.requestsAdapter = adapter;
    }

    /**
     * Counts down the wait until chat requests reload and writes the remaining time as hh:mm:ss
     * into timerText on every tick. loadWaitTime creates it with a one-second interval and the
     * wait in milliseconds.
     */
    public class WaitTimer extends CountDownTimer {
        public TextView timerText;

        /**
         * timerText is the view that both onTick and onFinish update; loadWaitTime passes
         * waitTimeText.
         */
        public WaitTimer(long millisInFuture, long countDownInterval, TextView timer) {
            super(millisInFuture, countDownInterval);
            this.timerText = timer;
        }

        @Override
        public void onFinish() {
            // When the wait ends the allowance is reset locally, without asking the server: 5
            // requests when the stored user_status is "4", 3 otherwise. Both branches show the
            // same title, then the timer text is made invisible and the request options come back.
            if (Preferences.getString("user_status", ChatFragment.this.mainActivity).equals("4")) {
                ChatFragment.this.requestTitleText.setText("" + ChatFragment.this.mainActivity.getString(R.string.call_attendent_message));
                ViewUtils.show(ChatFragment.this.requestTitleText);
                ChatFragment.this.remainingRequests = 5;
                ChatFragment.this.requestCountText.setText(ChatFragment.this.getString(R.string.missing_request, "" + ChatFragment.this.remainingRequests));
            } else {
                ChatFragment.this.requestTitleText.setText("" + ChatFragment.this.mainActivity.getString(R.string.call_attendent_message));
                ViewUtils.show(ChatFragment.this.requestTitleText);
                ChatFragment.this.remainingRequests = 3;
                ChatFragment.this.requestCountText.setText(ChatFragment.this.getString(R.string.missing_request, "" + ChatFragment.this.remainingRequests));
            }
            ViewUtils.makeInvisible(this.timerText);
            ViewUtils.show(ChatFragment.this.optionsContainer);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining milliseconds into hours, minutes within the hour and seconds
            // within the minute. For 3,723,000 ms that is 1 hour, 62 − 60 = 2 minutes and 3,723 −
            // 3,720 = 3 seconds, giving "01:02:03". Hours are not wrapped at 24, so 90,000,000 ms
            // prints "25:00:00".
            String timer = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            this.timerText.setText(ChatFragment.this.getString(R.string.miss_next_reload, "" + timer));
        }
    }

    /**
     * Binds PushMessage entries to sms_row1 rows. Each row holds a text bubble, a private-photo
     * request card and a chat-request card; getView hides them all and then shows one. The card is
     * picked by messageTypeId ("3" photo request, "2" chat request, anything else text) and by
     * whether the sender is chatUser. The adapter also runs the accept and reject calls for both
     * request kinds, and it updates the bound PushMessage so a later rebind shows the new state.
     */
    public class MessageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<PushMessage> messages;

        public MessageAdapter(Context theContext, ArrayList<PushMessage> allMessages) {
            this.context = theContext;
            this.messages = allMessages;
        }

        /**
         * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            public ImageView otherAvatar;
            public ImageView myAvatar;
            public ImageView privatePhoto;
            public TextView dateText;
            public TextView requestStatusText;
            public TextView requestTitle;
            public RelativeLayout messageContainer;
            public RelativeLayout imageRequestContainer;
            public LinearLayout mainRowContainer;
            public LinearLayout photoRequestContainer;
            public LinearLayout photoRequestButtons;
            public LinearLayout chatRequestContainer;
            public LinearLayout chatRequestButtons;
            public EmojiconTextView bodyText;
            public Button acceptPhotosButton;
            public Button rejectPhotosButton;
            public Button rejectChatButton;
            public Button acceptChatButton;
            public ProgressBar privateImageProgress;
            public View requestSeparator;

            private ViewHolder() {
            }
        }

        /**
         * Swaps the backing list, redraws, and selects a position past the end of the list (12 for
         * 11 messages) so the newest message is in view. Callers usually pass the list the adapter
         * already holds, so the swap only matters when loadChat has replaced it.
         */
        public void updateMessages(ArrayList<PushMessage> newMessages) {
            this.messages = newMessages;
            notifyDataSetChanged();
            ChatFragment.this.messagesList.setSelection(newMessages.size() + 1);
        }

        /**
         * After loadChat this is the size of the fragment's messages list, because both share one
         * list.
         */
        @Override
        public int getCount() {
            return this.messages.size();
        }

        @Override
        public Object getItem(int position) {
            return this.messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the holder of a recycled row or inflates a new one, then resets the visibility of
         * all cards before choosing one. Without that reset a recycled row would keep whatever the
         * previous message left visible. Click listeners are attached again on every bind, so each
         * button acts on the message currently in the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View finalView;
            final PushMessage infoMessage = (PushMessage) getItem(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                finalView = LayoutInflater.from(this.context).inflate(R.layout.sms_row1, parent, false);
                holder.otherAvatar = (ImageView) finalView.findViewById(R.id.ivProfileOther);
                holder.myAvatar = (ImageView) finalView.findViewById(R.id.ivProfileMe);
                holder.privatePhoto = (ImageView) finalView.findViewById(R.id.imgPrivatePhoto);
                holder.bodyText = (EmojiconTextView) finalView.findViewById(R.id.tvBody);
                holder.dateText = (TextView) finalView.findViewById(R.id.txtDateChat);
                holder.requestStatusText = (TextView) finalView.findViewById(R.id.txtRequestPhotos);
                holder.requestTitle = (TextView) finalView.findViewById(R.id.txtTitleRequets);
                holder.messageContainer = (RelativeLayout) finalView.findViewById(R.id.containerMessageChat);
                holder.imageRequestContainer = (RelativeLayout) finalView.findViewById(R.id.containerImageRequest);
                holder.mainRowContainer = (LinearLayout) finalView.findViewById(R.id.containerMainRowChat);
                holder.photoRequestContainer = (LinearLayout) finalView.findViewById(R.id.containerRequestPrivatePhotos);
                holder.chatRequestContainer = (LinearLayout) finalView.findViewById(R.id.containerRequetsChat);
                holder.chatRequestButtons = (LinearLayout) finalView.findViewById(R.id.containerButtonsRequestChat);
                holder.rejectPhotosButton = (Button) finalView.findViewById(R.id.btnNoWant);
                holder.acceptPhotosButton = (Button) finalView.findViewById(R.id.btnAcceptRequestPhotos);
                holder.acceptChatButton = (Button) finalView.findViewById(R.id.btnAcceptRequestChat);
                holder.rejectChatButton = (Button) finalView.findViewById(R.id.btnRejectRequestChat);
                holder.photoRequestButtons = (LinearLayout) finalView.findViewById(R.id.containerButtonsRequestPhotos);
                holder.privateImageProgress = (ProgressBar) finalView.findViewById(R.id.progressBarPrivateImage);
                holder.requestSeparator = finalView.findViewById(R.id.separateRequestPicture);
                finalView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                finalView = convertView;
            }
            // Reset shared by every branch below. Without it a recycled photo row would keep its
            // card under a text message.
            ViewUtils.hide(holder.mainRowContainer);
            ViewUtils.hide(holder.photoRequestContainer);
            ViewUtils.hide(holder.photoRequestButtons);
            ViewUtils.hide(holder.chatRequestContainer);
            ViewUtils.hide(holder.requestStatusText);
            // sendTextMessage URL-encodes text before sending, so the trimmed body is decoded
            // here: "hola+mundo" becomes "hola mundo" and "%26" becomes "&". A malformed escape
            // such as a lone "%" throws IllegalArgumentException, which is logged, and the text
            // stays as received.
            String tempMessage = "";
            if (infoMessage.message != null) {
                tempMessage = infoMessage.message.trim();
            }
            try {
                tempMessage = URLDecoder.decode(tempMessage, "UTF-8");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            holder.bodyText.setTypeface(FontUtils.getTypeface(ChatFragment.this.mainActivity));
            // Messages whose senderId matches chatUser.userId are drawn on the left with the
            // partner's avatar; any other sender, including myUserId, counts as this user. The ""
            // prefix turns a null senderId into the string "null" instead of throwing.
            final boolean fromOther = ChatFragment.this.chatUser.userId.equals("" + infoMessage.senderId);
            // Server times are parsed with the first pattern and shown as day, short month name
            // and 12-hour time with an AM/PM marker. If parsing fails, the date view keeps the
            // text it already had, which on a recycled row is the previous message's date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            SimpleDateFormat newSimpleDateFormat = new SimpleDateFormat("dd MMM hh:mm a");
            try {
                holder.dateText.setText(newSimpleDateFormat.format(sdf.parse(infoMessage.dateTime)));
            } catch (ParseException e3) {
                e3.printStackTrace();
            }
            holder.dateText.setTypeface(FontUtils.getTypeface(ChatFragment.this.mainActivity));
            holder.messageContainer.setGravity(Gravity.CENTER_VERTICAL);
            // Private photo request. For this user's own messages, an accepted request (picture
            // status "2") shows the picture; any other state falls back to a plain right-hand
            // bubble.
            if (infoMessage.messageTypeId != null && infoMessage.messageTypeId.equals("3")) {
                if (!fromOther) {
                    if (infoMessage.privatePicStatusId != null && infoMessage.privatePicStatusId.equals("2")) {
                        ViewUtils.show(holder.privatePhoto);
                        bindPhotoRequestRow(holder, infoMessage);
                        ViewUtils.show(holder.imageRequestContainer);
                        // Card size in pixels depends on the value AppHelper.getDisplayDimension
                        // returns: 280×355 when it is 480 or less, otherwise 380×455. Both sizes
                        // use an 8 px left and 16 px right margin.
                        if (AppHelper.getDisplayDimension(ChatFragment.this.mainActivity, 1) <= 480) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 355);
                            params.setMargins(8, 0, 16, 0);
                            holder.photoRequestContainer.setLayoutParams(params);
                        } else {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(380, 455);
                            params.setMargins(8, 0, 16, 0);
                            holder.photoRequestContainer.setLayoutParams(params);
                        }
                        ViewUtils.show(holder.requestStatusText);
                        ViewUtils.hide(holder.requestTitle);
                        ViewUtils.hide(holder.photoRequestButtons);
                        ViewUtils.hide(holder.requestSeparator);
                        holder.requestStatusText.setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.the_picture_accepted));
                    } else {
                        // Same styling as the own-message branch of bindMessageRow, but the body
                        // is set as stored, without URL decoding or HTML parsing.
                        ViewUtils.hide(holder.photoRequestContainer);
                        ViewUtils.show(holder.mainRowContainer);
                        holder.myAvatar.setVisibility(View.VISIBLE);
                        holder.otherAvatar.setVisibility(View.INVISIBLE);
                        holder.bodyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        holder.messageContainer.setBackgroundResource(R.drawable.speech_bubble_green);
                        holder.bodyText.setTextColor(Color.parseColor("#FFFFFF"));
                        holder.mainRowContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        holder.bodyText.setGravity(Gravity.RIGHT);
                        holder.dateText.setGravity(Gravity.LEFT);
                        LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        currentParams.setMargins(16, 0, 5, 0);
                        holder.messageContainer.setLayoutParams(currentParams);
                        if (ChatFragment.this.myAvatarUrl.isEmpty()) {
                            Picasso.with(ChatFragment.this.getContext()).load(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.myAvatar);
                        } else {
                            Picasso.with(ChatFragment.this.getContext()).load(ChatFragment.this.myAvatarUrl).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.myAvatar);
                        }
                        holder.bodyText.setText("" + infoMessage.message);
                        holder.photoRequestContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        holder.photoRequestContainer.setBackgroundResource(R.drawable.speech_bubble_green);
                    }
                } else if (infoMessage.privatePicStatusId != null && infoMessage.privatePicStatusId.equals("3")) {
                    ViewUtils.hide(holder.privatePhoto);
                    bindPhotoRequestRow(holder, infoMessage);
                    ViewUtils.hide(holder.imageRequestContainer);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(350, 92);
                    params.setMargins(8, 0, 16, 0);
                    holder.photoRequestContainer.setLayoutParams(params);
                    ViewUtils.show(holder.requestStatusText);
                    ViewUtils.hide(holder.requestTitle);
                    ViewUtils.hide(holder.photoRequestButtons);
                    ViewUtils.hide(holder.requestSeparator);
                    holder.requestStatusText.setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.reject_picture));
                } else if (infoMessage.privatePicStatusId != null && infoMessage.privatePicStatusId.equals("2")) {
                    ViewUtils.show(holder.privatePhoto);
                    bindPhotoRequestRow(holder, infoMessage);
                    ViewUtils.show(holder.imageRequestContainer);
                    if (AppHelper.getDisplayDimension(ChatFragment.this.mainActivity, 1) <= 480) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 355);
                        params.setMargins(8, 0, 16, 0);
                        holder.photoRequestContainer.setLayoutParams(params);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(380, 455);
                        params.setMargins(8, 0, 16, 0);
                        holder.photoRequestContainer.setLayoutParams(params);
                    }
                    ViewUtils.show(holder.requestStatusText);
                    ViewUtils.hide(holder.requestTitle);
                    ViewUtils.hide(holder.photoRequestButtons);
                    ViewUtils.hide(holder.requestSeparator);
                    holder.requestStatusText.setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.accepted_picture));
                } else {
                    bindPhotoRequestRow(holder, infoMessage);
                    ViewUtils.show(holder.imageRequestContainer);
                    ViewUtils.show(holder.privatePhoto);
                    if (AppHelper.getDisplayDimension(ChatFragment.this.mainActivity, 1) <= 480) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 375);
                        params.setMargins(8, 0, 16, 0);
                        holder.photoRequestContainer.setLayoutParams(params);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, 475);
                        params.setMargins(8, 0, 16, 0);
                        holder.photoRequestContainer.setLayoutParams(params);
                    }
                }
            } else if (infoMessage.messageTypeId != null && infoMessage.messageTypeId.equals("2")) {
                int chatMessageStatus = ChatFragment.this.chatUser.chatStatusId;
                if (chatMessageStatus != 3) {
                    // With status 2 the row shows the acceptance text followed by the message
                    // body, provided the fragment's messages list is not empty.
                    if (chatMessageStatus == 2) {
                        int size = ChatFragment.this.messages.size();
                        for (int i = 0; i < size; i++) {
                            if (i == 0) {
                                bindMessageRow(holder, ChatFragment.this.mainActivity.getString(R.string.request_chat_accept) + infoMessage.message, fromOther);
                            }
                        }
                    } else if (ChatFragment.this.chatUser.requestToMe && chatMessageStatus == 1) {
                        ViewUtils.show(holder.chatRequestContainer);
                        ViewUtils.show(holder.chatRequestButtons);
                        ChatFragment.this.sendButton.setEnabled(false);
                    } else {
                        ViewUtils.hide(holder.chatRequestContainer);
                        ChatFragment.this.sendButton.setEnabled(true);
                        switch (chatMessageStatus) {
                            case 1:
                                bindMessageRow(holder, Preferences.getString("genere", ChatFragment.this.mainActivity).equals("1") ? ChatFragment.this.mainActivity.getString(R.string.send_message_to, ChatFragment.this.chatUser.name) : "" + ChatFragment.this.mainActivity.getString(R.string.send_sucess_message), fromOther);
                                break;
                            case 2:
                                sendDefaultMessage();
                                bindMessageRow(holder, ChatFragment.this.mainActivity.getString(R.string.request_chat_accept) + " " + ChatFragment.this.chatUser.name, fromOther);
                                break;
                            case 3:
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getString(R.string.request_chat_rejected));
                                bindMessageRow(holder, "Tu solicitud de chat fue rechazada", fromOther);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Plain text message, drawn from the decoded body.
                bindMessageRow(holder, tempMessage, fromOther);
            }
            // Listeners capture this row's holder and message. They are replaced on each bind, so
            // a recycled row acts on its current message.
            final ViewHolder rowHolder = holder;
            // Accepting a photo request sends state "2" and rejecting sends "3", together with the
            // message's picId.
            holder.acceptPhotosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAdapter.this.respondToPhotoRequest(ChatFragment.this.chatUser.userId, infoMessage.picId, "2", rowHolder, infoMessage);
                }
            });
            holder.rejectPhotosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAdapter.this.respondToPhotoRequest(ChatFragment.this.chatUser.userId, infoMessage.picId, "3", rowHolder, infoMessage);
                }
            });
            // Opens the full image from the message's imageUrl, titled with its sender name.
            holder.privatePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImageViewerDialog(ChatFragment.this.mainActivity, infoMessage.imageUrl, infoMessage.senderName, 1).show(ChatFragment.this.mainActivity.fragmentManager, "ViewContent.TAG");
                }
            });
            // Accepting a chat request sends state 2 and rejecting sends 3; respondToChatRequest
            // then updates the input, chatUser and the requests list.
            holder.acceptChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAdapter.this.respondToChatRequest(ChatFragment.this.chatUser.userId, 2, rowHolder, infoMessage);
                }
            });
            holder.rejectChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAdapter.this.respondToChatRequest(ChatFragment.this.chatUser.userId, 3, rowHolder, infoMessage);
                }
            });
            // Tapping the text passes the stored body to AppHelper.openFirstLink, not the decoded
            // text shown in the row.
            holder.bodyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openFirstLink(infoMessage.message, ChatFragment.this.mainActivity);
                }
            });
            return finalView;
        }

        /**
         * Shows the text bubble and styles it by side. This user's messages sit on the right in a
         * green bubble with white text and their own avatar; the partner's sit on the left in an
         * orange bubble with a different text color. The body is parsed as HTML, so tags such as
         * <b> render and entities like &amp; become characters. Both branches set the same styling
         * properties, which keeps recycled rows consistent.
         */
        public void bindMessageRow(ViewHolder holder, String message, boolean fromOther) {
            holder.bodyText.setText(Html.fromHtml(message));
            ViewUtils.show(holder.mainRowContainer);
            if (!fromOther) {
                holder.myAvatar.setVisibility(View.VISIBLE);
                holder.otherAvatar.setVisibility(View.INVISIBLE);
                holder.bodyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                holder.messageContainer.setBackgroundResource(R.drawable.speech_bubble_green);
                holder.bodyText.setTextColor(Color.parseColor("#FFFFFF"));
                holder.mainRowContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                holder.bodyText.setGravity(Gravity.RIGHT);
                holder.dateText.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                currentParams.setMargins(16, 0, 5, 0);
                holder.messageContainer.setLayoutParams(currentParams);
                // An empty stored avatar url falls back to the bundled no_foto image, cropped to a
                // circle like the real avatar.
                if (ChatFragment.this.myAvatarUrl.isEmpty()) {
                    Picasso.with(ChatFragment.this.getContext()).load(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.myAvatar);
                } else {
                    Picasso.with(ChatFragment.this.getContext()).load(ChatFragment.this.myAvatarUrl).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.myAvatar);
                }
            } else {
                holder.otherAvatar.setVisibility(View.VISIBLE);
                holder.myAvatar.setVisibility(View.INVISIBLE);
                holder.mainRowContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                holder.bodyText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                holder.messageContainer.setBackgroundResource(R.drawable.speech_bubble_orange);
                holder.bodyText.setTextColor(Color.parseColor("#606264"));
                holder.bodyText.setGravity(Gravity.LEFT);
                holder.dateText.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                currentParams.setMargins(5, 0, 16, 0);
                holder.messageContainer.setLayoutParams(currentParams);
                // onViewCreated leaves otherUserPhotoUrl null when chatUser had no avatar, so both
                // null and empty fall back to no_foto.
                if (ChatFragment.this.otherUserPhotoUrl == null || ChatFragment.this.otherUserPhotoUrl.length() <= 0) {
                    Picasso.with(ChatFragment.this.getContext()).load(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.otherAvatar);
                } else {
                    Picasso.with(ChatFragment.this.getContext()).load(ChatFragment.this.otherUserPhotoUrl).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.otherAvatar);
                }
            }
        }

        /**
         * Turns the row into a photo request card with the title, buttons and separator visible.
         * It starts the picture download with a spinner that hides on success or error. Callers
         * then hide whichever parts the request state does not need. Without an imageUrl no
         * download is started.
         */
        public void bindPhotoRequestRow(final ViewHolder holder, PushMessage pushMessage) {
            ViewUtils.hide(holder.mainRowContainer);
            ViewUtils.hide(holder.requestStatusText);
            ViewUtils.show(holder.photoRequestContainer);
            ViewUtils.show(holder.requestTitle);
            ViewUtils.show(holder.photoRequestButtons);
            ViewUtils.show(holder.requestSeparator);
            if (pushMessage.imageUrl != null && pushMessage.imageUrl.length() > 0) {
                ViewUtils.show(holder.privateImageProgress);
                Picasso.with(ChatFragment.this.mainActivity).load(pushMessage.imageUrl).placeholder(R.drawable.no_foto).into(holder.privatePhoto, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        ViewUtils.hide(holder.privateImageProgress);
                    }

                    @Override
                    public void onError() {
                        ViewUtils.hide(holder.privateImageProgress);
                    }
                });
            }
            holder.photoRequestContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            holder.photoRequestContainer.setBackgroundResource(R.drawable.shape_preferences);
        }

        /**
         * Posts this user's answer to a photo request to /api/responseRequest, showing a
         * non-cancelable progress dialog while it runs. On success it writes the state into the
         * message's privatePicStatusId and refreshes the adapter, so getView redraws the card from
         * the new status. Acceptance also sets needsRefresh for goBack.
         */
        public void respondToPhotoRequest(String receiver, String imageId, final String state, final ViewHolder viewHolder, final PushMessage pushMessage) {
            final ProgressDialog progressDialog = new ProgressDialog(ChatFragment.this.mainActivity, R.style.CustomDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.change_state));
            OkHttpClient client = new OkHttpClient();
            // Form fields: the session token from Preferences, the partner id, the picture id, the
            // answer state, requestTypeId "2" for photo requests, and the device and app versions.
            FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", ChatFragment.this.mainActivity)).add("otherUserId", "" + receiver).add("picId", "" + imageId).add("requestStatusId", "" + state).add("requestTypeId", "2").add("deviceVersion", AppHelper.getAppVersion(ChatFragment.this.mainActivity)).add("appVersion", "" + ChatFragment.this.getResources().getString(R.string.app_version)).build();
            client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/responseRequest").post(formEncodingBuilder).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    // Gives the OkHttp worker thread a looper, then quits it before loop(), so
                    // loop() returns at once instead of blocking the thread. The UI work itself
                    // runs through runOnUiThread.
                    Looper.prepare();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    // The whole body is read into a string here on the worker thread. The runnable
                    // closes the body in its finally block after parsing.
                    final String result = response.body().string();
                    Log.d("quimicaT", "response  responseRequest  " + result);
                    Looper.prepare();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);
                                // getString throws JSONException when "success" is missing; that
                                // lands in the catch below and shows the server-error toast.
                                if (jsonResponse.getString("success").equals("true")) {
                                    if (state.equals("3")) {
                                        pushMessage.privatePicStatusId = "3";
                                        viewHolder.requestStatusText.setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.reject_request));
                                    } else {
                                        ChatFragment.this.needsRefresh = true;
                                        pushMessage.privatePicStatusId = "2";
                                        viewHolder.requestStatusText.setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.accepted_request));
                                    }
                                    ViewUtils.show(viewHolder.requestStatusText);
                                    ViewUtils.hide(viewHolder.photoRequestButtons);
                                    if (ChatFragment.this.messageAdapter != null) {
                                        MessageAdapter.this.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            } finally {
                                response.body().close();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
        }

        /**
         * Answers the partner's chat request through the same endpoint, with requestTypeId "1".
         * Acceptance opens the chat: input enabled, status 2, lock button shown, request removed
         * from the shared requests list and the count badge updated. Rejection disables input,
         * sets status 3 and calls deleteRelationship, which dismisses the chat once the server
         * confirms.
         */
        public void respondToChatRequest(String receiver, final int state, final ViewHolder viewHolder, final PushMessage pushMessage) {
            final ProgressDialog progressDialog = new ProgressDialog(ChatFragment.this.mainActivity, R.style.CustomDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + ChatFragment.this.mainActivity.getResources().getString(R.string.change_state));
            OkHttpClient client = new OkHttpClient();
            // Same form as the photo answer, but without picId and with requestTypeId "1".
            FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", ChatFragment.this.mainActivity)).add("otherUserId", "" + receiver).add("requestStatusId", "" + state).add("requestTypeId", "1").add("deviceVersion", AppHelper.getAppVersion(ChatFragment.this.mainActivity)).add("appVersion", "" + ChatFragment.this.getResources().getString(R.string.app_version)).build();
            client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/responseRequest").post(formEncodingBuilder).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    Looper.prepare();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    final String result = response.body().string();
                    Log.d("quimicaT", "response  responseRequest  chat" + result);
                    Looper.prepare();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);
                                if (jsonResponse.getString("success").equals("true")) {
                                    if (state == 2) {
                                        ChatFragment.this.setInputEnabled(true);
                                        if (ChatFragment.this.chatUser != null) {
                                            ChatFragment.this.chatUser.chatStatusId = 2;
                                        }
                                        if (ChatFragment.this.optionsAdapter != null) {
                                            ChatFragment.this.optionsAdapter.notifyDataSetChanged();
                                        }
                                        pushMessage.chatStatusId = 2;
                                        ViewUtils.hide(viewHolder.chatRequestButtons);
                                        ViewUtils.show(ChatFragment.this.moreOptionsContainer);
                                        AnimationHelper.animateAppear(ChatFragment.this.mainActivity, ChatFragment.this.moreOptionsContainer);
                                        // Only chats opened from the requests screen carry a row
                                        // index to remove from personsList.
                                        if (ChatFragment.this.requestPosition != -1) {
                                            ChatFragment.this.mainActivity.personsList.remove(ChatFragment.this.requestPosition);
                                        }
                                        if (ChatFragment.this.requestsHolder != null && ChatFragment.this.requestsHolder.adapter != null) {
                                            ChatFragment.this.requestsHolder.adapter.notifyDataSetChanged();
                                        }
                                        // The badge shows how many requests are left in
                                        // personsList; at zero it is hidden instead of showing 0.
                                        int listCount = ChatFragment.this.mainActivity.personsList.size();
                                        if (listCount == 0) {
                                            ViewUtils.hide(ChatFragment.this.mainActivity.secondaryText);
                                        } else if (ChatFragment.this.mainActivity.secondaryText != null) {
                                            ChatFragment.this.mainActivity.secondaryText.setText("" + listCount);
                                        }
                                        // Redraws the rows so the request card loses its buttons
                                        // and the status-2 text appears.
                                        if (ChatFragment.this.messageAdapter != null) {
                                            MessageAdapter.this.notifyDataSetChanged();
                                        }
                                    } else {
                                        ChatFragment.this.setInputEnabled(false);
                                        if (ChatFragment.this.chatUser != null) {
                                            ChatFragment.this.chatUser.chatStatusId = 3;
                                        }
                                        if (ChatFragment.this.optionsAdapter != null) {
                                            ChatFragment.this.optionsAdapter.notifyDataSetChanged();
                                        }
                                        // On success deleteRelationship also removes the row at
                                        // requestPosition, updates the badge and closes this chat.
                                        ChatFragment.this.deleteRelationship("7", ChatFragment.this.chatUser.userId, ChatFragment.this.requestPosition);
                                    }
                                } else {
                                    Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            } finally {
                                response.body().close();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
        }
    }

    /**
     * Looks up every view from rootView, so it must run after onCreateView has inflated it. It
     * then sets up the options list, the fonts, the layout for the partner ids "1" and "2", the
     * emoji popup, and the click listeners that do not go through onClick.
     */
    private void initViews() {
        this.messagesList = (ListView) this.rootView.findViewById(R.id.listChats);
        this.optionsList = (ListView) this.rootView.findViewById(R.id.listOptionChat);
        this.messageInput = (EmojiconEditText) this.rootView.findViewById(R.id.chat_editText);
        this.feedbackButton = (Button) this.rootView.findViewById(R.id.btnFeedBack);
        this.closePhotosButton = (Button) this.rootView.findViewById(R.id.btnClosePrivatePhotos);
        this.passGoldText = (TextView) this.rootView.findViewById(R.id.btnPassGoldRequest);
        this.bottomBar = (LinearLayout) this.rootView.findViewById(R.id.bottom_write_bar);
        this.backOptionsContainer = (LinearLayout) this.rootView.findViewById(R.id.containerOptionsBackChat);
        this.optionsContainer = (LinearLayout) this.rootView.findViewById(R.id.containerOptionsChat);
        this.feedbackOptionsContainer = (LinearLayout) this.rootView.findViewById(R.id.containerOptionsFeedBack);
        this.requestUserContainer = (LinearLayout) this.rootView.findViewById(R.id.containerRequestUser);
        this.privatePhotosContainer = (LinearLayout) this.rootView.findViewById(R.id.container_private_gallery_photos);
        this.passGoldContainer = (LinearLayout) this.rootView.findViewById(R.id.containerPassGoldChat);
        this.privatePhotosGrid = (GridView) this.rootView.findViewById(R.id.gridPrivatePhotos);
        this.moreVerticalContainer = (RelativeLayout) this.rootView.findViewById(R.id.containerMoreVertical);
        this.moreOptionsContainer = (RelativeLayout) this.rootView.findViewById(R.id.containerImgMoreOptionsChat);
        this.sendButton = (ImageView) this.rootView.findViewById(R.id.send_chat_message_button);
        this.emojiButton = (ImageView) this.rootView.findViewById(R.id.emoji_btn);
        this.userImage = (ImageView) this.rootView.findViewById(R.id.imgUser);
        this.moreOptionsButton = (ImageView) this.rootView.findViewById(R.id.imgMoreOptionsChat);
        this.userImageProgress = (ProgressBar) this.rootView.findViewById(R.id.progressBarImageUser);
        // This local root_view only anchors the emoji popup; inside this method it shadows the
        // rootView field.
        RelativeLayout rootView = (RelativeLayout) this.rootView.findViewById(R.id.root_view);
        this.mainChatContainer = (RelativeLayout) this.rootView.findViewById(R.id.containerMainChat);
        this.photoPreviewContainer = (RelativeLayout) this.rootView.findViewById(R.id.containerPhotoPreviewChat);
        this.senderImage = (ImageView) this.rootView.findViewById(R.id.senderimage);
        this.backButton = (ImageView) this.rootView.findViewById(R.id.imgBack);
        this.senderNameText = (TextView) this.rootView.findViewById(R.id.senderName);
        this.privatePicturesCountText = (TextView) this.rootView.findViewById(R.id.txtNumPrivatePictures);
        this.privatePicturesDescText = (TextView) this.rootView.findViewById(R.id.txtDescPrivatePictures);
        this.requestCountText = (TextView) this.rootView.findViewById(R.id.txtNumRequest);
        this.waitTimeText = (TextView) this.rootView.findViewById(R.id.txtTimeWaitRequest);
        this.requestTitleText = (TextView) this.rootView.findViewById(R.id.txtTitleRequest);
        this.provinceText = (TextView) this.rootView.findViewById(R.id.txtProvince);
        this.hintText1 = (TextView) this.rootView.findViewById(R.id.textView26);
        this.hintText2 = (TextView) this.rootView.findViewById(R.id.textView27);
        this.chatProgress = (ProgressWheel) this.rootView.findViewById(R.id.progressBarChat);
        // Without a stored genere the default "1" is used; only "2" swaps the two hint texts.
        String genere = Preferences.containsKey("genere", this.mainActivity) ? Preferences.getString("genere", this.mainActivity) : "1";
        if (genere.equals("2")) {
            this.hintText1.setText(" y anticipate a él.");
            this.hintText2.setText("Sorpréndelo enviando un mensaje.");
        }
        // The overflow menu lists AppHelper.getPhotoRequestItems. Its item listener below opens
        // the private gallery for position 0 and the report dialog for position 1.
        final OptionChatAdapter adapterOption = new OptionChatAdapter(this.mainActivity, AppHelper.getPhotoRequestItems(this.mainActivity));
        this.optionsList.setAdapter(adapterOption);
        this.senderNameText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.provinceText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.closePhotosButton.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.passGoldText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.privatePicturesDescText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.requestCountText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        this.waitTimeText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        // Underlines the whole label by spanning from 0 to its length.
        SpannableString content = new SpannableString("Activa el modo gold");
        content.setSpan(new UnderlineSpan(), 0, "Activa el modo gold".length(), 0);
        this.passGoldText.setText(content);
        // Partner id "1" gets the feedback panel instead of the chat options, partner id "2" gets
        // no input bar, and any other partner gets the normal options and input bar. The lock
        // button is hidden for both special ids.
        if (this.chatUser != null) {
            if (this.chatUser.userId.equals("1")) {
                ViewUtils.hide(this.optionsContainer);
                ViewUtils.show(this.bottomBar);
                ViewUtils.show(this.feedbackOptionsContainer);
                ViewUtils.hide(this.moreOptionsContainer);
            } else if (this.chatUser.userId.equals("2")) {
                ViewUtils.hide(this.bottomBar);
                ViewUtils.hide(this.moreOptionsContainer);
            } else {
                ViewUtils.hide(this.feedbackOptionsContainer);
                ViewUtils.show(this.optionsContainer);
                ViewUtils.show(this.bottomBar);
            }
        }
        this.privatePicturesDescText.setText(this.mainActivity.getResources().getString(R.string.touch_to_request_picture) + " " + this.chatUser.name);
        // Redraws the list adapters that opened this chat, if any were passed in.
        this.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ChatFragment.this.chatAdapter != null) {
                    ChatFragment.this.chatAdapter.notifyDataSetChanged();
                }
                if (ChatFragment.this.requestsAdapter != null) {
                    ChatFragment.this.requestsAdapter.notifyDataSetChanged();
                }
            }
        });
        // The emoji popup sizes itself to the soft keyboard and is anchored to the root layout.
        // The emoji button switches between the popup and the keyboard, and the dismiss listener
        // restores the emoticon icon.
        final EmojiconsPopup emojiPopup = new EmojiconsPopup(rootView, this.mainActivity);
        emojiPopup.setSizeForSoftKeyboard();
        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ChatFragment.this.setImageIcon(ChatFragment.this.emojiButton, R.drawable.ic_insert_emoticon_black_24dp);
            }
        });
        emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also dismisses the emoji popup.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
            }

            @Override
            public void onKeyboardOpen(int i) {
            }
        });
        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (ChatFragment.this.messageInput != null && emojicon != null) {
                    // Replaces the current selection with the emoji, ordering the bounds because a
                    // selection can run backwards: start 5 and end 2 replace characters 2 to 5.
                    // With no cursor (start below 0) the emoji is appended.
                    int start = ChatFragment.this.messageInput.getSelectionStart();
                    int end = ChatFragment.this.messageInput.getSelectionEnd();
                    if (start < 0) {
                        ChatFragment.this.messageInput.append(emojicon.getEmoji());
                    } else {
                        ChatFragment.this.messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
                    }
                }
            }
        });
        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View view) {
                // Dispatches a key-down delete event to the text field, so the popup's backspace
                // removes text the way the keyboard's delete key does.
                ChatFragment.this.messageInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6));
            }
        });
        this.emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three cases: an open popup is closed; an open keyboard gets the popup shown in
                // its place; with neither open, the field is focused, the keyboard is opened and
                // the popup is queued to appear with it. Both showing paths switch the icon to the
                // keyboard image.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                } else if (emojiPopup.isKeyBoardOpen()) {
                    emojiPopup.showAtBottom();
                    ChatFragment.this.setImageIcon(ChatFragment.this.emojiButton, R.drawable.ic_keyboard_black_24dp);
                } else {
                    ChatFragment.this.messageInput.setFocusableInTouchMode(true);
                    ChatFragment.this.messageInput.requestFocus();
                    emojiPopup.showAtBottomPending();
                    InputMethodManager imm = (InputMethodManager) ChatFragment.this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ChatFragment.this.messageInput, InputMethodManager.SHOW_IMPLICIT);
                    ChatFragment.this.setImageIcon(ChatFragment.this.emojiButton, R.drawable.ic_keyboard_black_24dp);
                }
            }
        });
        this.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtil.hideKeyboard(ChatFragment.this.messageInput);
                String genere;
                String status;
                // The lock button. With no private pictures it only explains that. Otherwise the
                // gallery opens for chat types 2 and 3, for an accepted chat (status 2), or for
                // users whose stored user_status is "4" or genere is "2". Everyone else gets the
                // store dialog.
                if (ChatFragment.this.lockCount == 0) {
                    AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.chatUser.name + " " + ChatFragment.this.mainActivity.getResources().getString(R.string.message_private_pictures));
                } else if (ChatFragment.this.chatType == 3 || ChatFragment.this.chatType == 2 || ChatFragment.this.chatUser.chatStatusId == 2) {
                    ChatFragment.this.showPrivatePictures();
                } else {
                    genere = Preferences.getString("genere", ChatFragment.this.mainActivity);
                    status = Preferences.getString("user_status", ChatFragment.this.mainActivity);
                    if (status.equals("4") || genere.equals("2")) {
                        ChatFragment.this.showPrivatePictures();
                    } else {
                        new StoreFragment(ChatFragment.this.mainActivity, 1).show(ChatFragment.this.mainActivity.fragmentManager, "DialogStore.TAG");
                    }
                }
            }
        });
        this.rootView.findViewById(R.id.imgMoreVertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtil.hideKeyboard(ChatFragment.this.messageInput);
                // Toggles the overflow menu. A tap on a message, the back key, the send button or
                // a tap on the name hides it again.
                ViewUtils.setVisible(ChatFragment.this.moreVerticalContainer, ChatFragment.this.moreVerticalContainer.getVisibility() != View.VISIBLE);
            }
        });
        this.optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        ViewUtils.hide(ChatFragment.this.moreVerticalContainer);
                        ChatFragment.this.showPrivatePictures();
                        return;
                    case 1:
                        ViewUtils.hide(ChatFragment.this.moreVerticalContainer);
                        ChatFragment.this.showReportDialog(ChatFragment.this.chatUser.userId);
                        return;
                    default:
                        return;
                }
            }
        });
        this.messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ViewUtils.hide(ChatFragment.this.moreVerticalContainer);
            }
        });
        this.closePhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the gallery clears the picked ids, so the next tap on send goes back to
                // sending text instead of requesting photos.
                if (!(ChatFragment.this.privatePhotosAdapter == null || ChatFragment.this.privatePhotosAdapter.selectedIds == null)) {
                    ChatFragment.this.privatePhotosAdapter.selectedIds.clear();
                }
                ViewUtils.hide(ChatFragment.this.privatePhotosContainer);
            }
        });
        this.passGoldText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store dialog, the same one the lock button and a tap on the disabled
                // text field open.
                new StoreFragment(ChatFragment.this.mainActivity, 1).show(ChatFragment.this.mainActivity.fragmentManager, "DialogStore.TAG");
            }
        });
    }

    /**
     * Fetches the partner's gallery. The grid only appears after loadPrivatePictures gets a
     * non-empty answer.
     */
    private void showPrivatePictures() {
        loadPrivatePictures(this.chatUser.userId);
    }

    private void setImageIcon(ImageView view, int resource) {
        view.setImageResource(resource);
    }

    /**
     * Lists the report reasons. Tapping one shows that row's spinner and, 200 ms later, calls
     * reportUser with the reason id; reportUser closes this dialog once the server answers. On a
     * network failure the dialog stays open with the spinner hidden.
     */
    private void showReportDialog(final String userId) {
        final Dialog dialog = new Dialog(this.mainActivity, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_report_user);
        TextView title = (TextView) dialog.findViewById(R.id.txtTitleReport);
        final ListView listView = (ListView) dialog.findViewById(R.id.listReport);
        title.setTypeface(FontUtils.getTypeface(this.mainActivity));
        listView.setAdapter(new ReportAdapter(this.mainActivity, AppHelper.getReportReasons(this.mainActivity)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                final ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progressBarReportUser);
                ViewUtils.show(progress);
                final ReportReasonItem itemReport = (ReportReasonItem) listView.getItemAtPosition(index);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment.this.reportUser(userId, itemReport.id, progress, dialog);
                    }
                }, 200);
            }
        });
        dialog.show();
    }

    /**
     * Leaves the chat: clears the history, cancels the wait timer, hides the keyboard and menu,
     * and dismisses the dialog. Type 1 chats then reopen the chat tabs. Otherwise, when
     * needsRefresh is set, the chat is not type 4 and requestType is not 1, a new profile for
     * chatUser opens and the parent dialog closes.
     */
    public void goBack() {
        if (this.messages != null) {
            this.messages.clear();
        }
        if (this.waitTimer != null) {
            this.waitTimer.cancel();
        }
        KeyboardUtil.hideKeyboard(this.messageInput);
        ViewUtils.hide(this.moreVerticalContainer);
        dismiss();
        if (this.chatType == 1) {
            this.mainActivity.showFragment(new ChatTabsFragment(this.mainActivity));
        } else if (this.chatType != 4 && this.needsRefresh && this.requestType != 1) {
            this.needsRefresh = false;
            new ProfileFragment(this.mainActivity, this.chatUser).show(this.mainActivity.fragmentManager, "DetailProfileFragment.TAG");
            if (this.parentFragment != null) {
                this.parentFragment.dismiss();
            }
        }
    }

    /**
     * Sends the trimmed input as a text message (type "1"). Every "href" substring is removed
     * first, then the text is URL-encoded, so "see href now" becomes "see  now" and then
     * "see++now". Empty input does nothing. The send button stays disabled until insertMessage's
     * callback enables it again, which stops a second send meanwhile.
     */
    public void sendTextMessage() {
        String message = this.messageInput.getText().toString().trim();
        if (message != null && message.length() > 0) {
            try {
                message = message.replaceAll("href", "");
                message = URLEncoder.encode(message, "UTF-8");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            this.sendButton.startAnimation(this.buttonAnimation);
            this.sendButton.setEnabled(false);
            insertMessage(this.otherUserId, message, "1");
        }
    }

    public void sendDefaultMessage() {
        String message = "testttttttttttttttttttttttttttttt";
        if (message != null && message.length() > 0) {
            try {
                message = message.replaceAll("href", "");
                message = URLEncoder.encode(message, "UTF-8");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            this.sendButton.startAnimation(this.buttonAnimation);
            this.sendButton.setEnabled(false);
            insertMessage(this.otherUserId, message, "1");
        }
    }

    /**
     * Feedback form. Blank or whitespace-only text shows the empty-fields toast and keeps the
     * dialog open. Otherwise the keyboard is hidden and sendFeedback receives the trimmed text and
     * this dialog, which it closes only on success.
     */
    public void showFeedbackDialog() {
        final Dialog dialog = new Dialog(this.mainActivity, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_dontlike_app);
        TextView title = (TextView) dialog.findViewById(R.id.txtTitleReport);
        TextView userNameText = (TextView) dialog.findViewById(R.id.textView13);
        Button closeButton = (Button) dialog.findViewById(R.id.btnCancel);
        Button sendButton = (Button) dialog.findViewById(R.id.btnSend);
        final EditText commentField = (EditText) dialog.findViewById(R.id.fieldComment);
        title.setText("" + this.mainActivity.getResources().getString(R.string.title_dialog_support_amanda));
        title.setTypeface(FontUtils.getTypeface(this.mainActivity));
        userNameText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        sendButton.setTypeface(FontUtils.getTypeface(this.mainActivity));
        closeButton.setTypeface(FontUtils.getTypeface(this.mainActivity));
        commentField.setTypeface(FontUtils.getTypeface(this.mainActivity));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard(commentField);
                dialog.dismiss();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentField.getText().toString().trim();
                if (comment.length() > 0) {
                    KeyboardUtil.hideKeyboard(commentField);
                    ChatFragment.this.sendFeedback("" + comment, dialog);
                    return;
                }
                Toast.makeText(ChatFragment.this.mainActivity, R.string.empty_fields, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Inflates the layout and loads the send-button animation. The activity falls back to
     * getActivity when the no-argument constructor was used, and every later step reads
     * mainActivity. The dialog window starts with the keyboard hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.chat_screen, container, false);
        if (this.mainActivity == null) {
            this.mainActivity = (MainActivity) getActivity();
        }
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.buttonAnimation = AnimationUtils.loadAnimation(this.mainActivity, R.anim.scale_button);
        return this.rootView;
    }

    /**
     * Sets up the views after inflation. initViews runs first because everything below uses its
     * fields. Then both users' ids and avatars are cached and the push receiver is built; onResume
     * registers it and onPause unregisters it. Loading the history is left to onResume.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        this.otherUserId = this.chatUser.userId;
        // otherUserPhotoUrl stays null without an avatar, and bindMessageRow checks for that.
        if (!(this.chatUser.avatar == null || this.chatUser.avatar.length() <= 0)) {
            this.otherUserPhotoUrl = this.chatUser.avatar;
            Picasso.with(this.mainActivity).load(this.otherUserPhotoUrl).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(this.senderImage);
        }
        this.senderNameText.setText("" + this.chatUser.name);
        this.myUserId = Preferences.getString("my_user_id", this.mainActivity);
        this.myAvatarUrl = Preferences.getString("avatar_user", this.mainActivity);
        this.pushFilter = new IntentFilter();
        // The receiver listens for this broadcast action, and only while it is registered between
        // onResume and onPause.
        this.pushFilter.addAction("com.embed.anddroidpushntificationdemo11.push");
        this.pushReceiver = new BroadcastReceiver() {
            // Builds a PushMessage from the extras; a missing key becomes "" (false for the
            // request flag). A pushed chat status is written to chatUser, and status 2 only shows
            // the lock button without listing the message. Other messages are appended only when
            // the sender is otherUserId. Pushes from another user are not appended, though a
            // status they carry still overwrites chatUser's. Any exception, such as a non-numeric
            // sender id, is caught and shown as the server-error toast.
            @Override
            public void onReceive(Context context, Intent intent) {
                String message;
                String senderName;
                String datetime;
                String facebookid;
                String userid;
                String message_type;
                String imageUrl;
                String picId;
                String privatePicStatusId;
                String chatStatusId;
                boolean isRequestForMe;
                try {
                    Bundle bundle = intent.getExtras();
                    // getExtras returns null for an intent without extras; the resulting exception
                    // is caught by the handler at the end.
                    if (bundle.containsKey("MESSAGE_FOR_PUSH")) {
                        message = bundle.getString("MESSAGE_FOR_PUSH");
                    } else {
                        message = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_SENDERNAME")) {
                        senderName = bundle.getString("MESSAGE_FOR_PUSH_SENDERNAME");
                    } else {
                        senderName = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_DATETIME")) {
                        datetime = bundle.getString("MESSAGE_FOR_PUSH_DATETIME");
                    } else {
                        datetime = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_FACEBOOKID")) {
                        facebookid = bundle.getString("MESSAGE_FOR_PUSH_FACEBOOKID");
                    } else {
                        facebookid = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_SENDERID")) {
                        userid = bundle.getString("MESSAGE_FOR_PUSH_SENDERID");
                    } else {
                        userid = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_MESSAGE_TYPE")) {
                        message_type = bundle.getString("MESSAGE_FOR_PUSH_MESSAGE_TYPE");
                    } else {
                        message_type = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_MESSAGE_IMAGE")) {
                        imageUrl = bundle.getString("MESSAGE_FOR_PUSH_MESSAGE_IMAGE");
                    } else {
                        imageUrl = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_MESSAGE_PIC_ID")) {
                        picId = bundle.getString("MESSAGE_FOR_PUSH_MESSAGE_PIC_ID");
                    } else {
                        picId = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_MESSAGE_PRIVATE_PIC")) {
                        privatePicStatusId = bundle.getString("MESSAGE_FOR_PUSH_MESSAGE_PRIVATE_PIC");
                    } else {
                        privatePicStatusId = "";
                    }
                    if (bundle.containsKey("MESSAGE_FOR_PUSH_MESSAGE_CHAT_STATUS_ID")) {
                        chatStatusId = bundle.getString("MESSAGE_FOR_PUSH_MESSAGE_CHAT_STATUS_ID");
                    } else {
                        chatStatusId = "";
                    }
                    if (bundle.containsKey("MESSAGE_REQUEST_TO_ME")) {
                        isRequestForMe = bundle.getBoolean("MESSAGE_REQUEST_TO_ME");
                    } else {
                        isRequestForMe = false;
                    }
                    // A pushed picture status of "2" marks the profile to be reopened by goBack.
                    if (privatePicStatusId.equals("2")) {
                        ChatFragment.this.needsRefresh = true;
                    }
                    // requestToMe is only ever raised here, never cleared, so a push without the
                    // flag keeps the earlier value.
                    if (isRequestForMe && ChatFragment.this.chatUser != null) {
                        ChatFragment.this.chatUser.requestToMe = isRequestForMe;
                    }
                    PushMessage newMessage = new PushMessage();
                    newMessage.message = message;
                    newMessage.dateTime = datetime;
                    newMessage.senderFacebookId = facebookid;
                    newMessage.senderName = senderName;
                    newMessage.senderId = userid;
                    newMessage.messageTypeId = message_type;
                    newMessage.imageUrl = imageUrl;
                    newMessage.picId = picId;
                    newMessage.privatePicStatusId = privatePicStatusId;
                    // An empty status means a plain message. Integer.parseInt throws on a
                    // non-numeric status, and the catch below handles it.
                    if (chatStatusId.length() > 0) {
                        int chatMessageStatus = Integer.parseInt(chatStatusId);
                        newMessage.chatStatusId = chatMessageStatus;
                        if (ChatFragment.this.chatUser != null) {
                            ChatFragment.this.chatUser.chatStatusId = chatMessageStatus;
                        }
                        if (ChatFragment.this.optionsAdapter != null) {
                            ChatFragment.this.optionsAdapter.notifyDataSetChanged();
                        }
                        if (chatMessageStatus == 2) {
                            ViewUtils.show(ChatFragment.this.moreOptionsContainer);
                        } else if (ChatFragment.this.otherUserId.equals(userid)) {
                            Preferences.putString("counter_messages", "0", ChatFragment.this.mainActivity);
                            ChatFragment.this.chatUser.senderIdLastestMessage = Integer.parseInt(userid);
                            ChatFragment.this.refreshChatState(ChatFragment.this.chatAdapter, message, datetime);
                            ChatFragment.this.messages.add(newMessage);
                        }
                        // The list is redrawn even when nothing was appended, so a status change
                        // alone still updates the request rows.
                        ChatFragment.this.messageAdapter.updateMessages(ChatFragment.this.messages);
                        ChatFragment.this.messageAdapter.notifyDataSetChanged();
                    } else {
                        if (ChatFragment.this.otherUserId.equals(userid)) {
                            Preferences.putString("counter_messages", "0", ChatFragment.this.mainActivity);
                            ChatFragment.this.chatUser.senderIdLastestMessage = Integer.parseInt(userid);
                            ChatFragment.this.refreshChatState(ChatFragment.this.chatAdapter, message, datetime);
                            ChatFragment.this.messages.add(newMessage);
                            // Unlike status pushes, plain messages from this partner also remove
                            // the stored "from" key and cancel the notifications.
                            Preferences.removeString("from", ChatFragment.this.mainActivity);
                            AppHelper.cancelNotifications(ChatFragment.this.mainActivity);
                        }
                        ChatFragment.this.messageAdapter.updateMessages(ChatFragment.this.messages);
                        ChatFragment.this.messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        // These views route to onClick, which tells them apart by view id.
        this.sendButton.setOnClickListener(this);
        this.senderImage.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.senderNameText.setOnClickListener(this);
        this.feedbackButton.setOnClickListener(this);
        this.messageInput.setOnClickListener(this);
    }

    /**
     * After 400 ms marks chatUser as read, with the given last message and time, then redraws the
     * adapter that lists it. A null adapter skips everything. appendMessage calls it for both the
     * chat list and the requests adapter.
     */
    public void updateChatState(final ArrayAdapter<UserProfile> adapter, final String message, final String datetime) {
        if (adapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatUser.numberMessageNotRead = "0";
                    ChatFragment.this.chatUser.lastestMessage = message;
                    ChatFragment.this.chatUser.date = datetime;
                    adapter.notifyDataSetChanged();
                }
            }, 400);
        }
    }

    /**
     * Posts the report with the reason as categoryId. Any server reply closes the reason dialog
     * and opens a confirmation. The text is report_receiver when success is "true" or the JSON
     * cannot be parsed, and report_user_done when success is not "true". A network failure hides
     * the spinner but leaves the reason dialog open.
     */
    public void reportUser(String otherUserId, int reason, final ProgressBar progress, final Dialog dialog) {
        OkHttpClient client = new OkHttpClient();
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + otherUserId).add("categoryId", "" + reason).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/reportUser").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.hide(progress);
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String result = response.body().string();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.dismiss();
                            ViewUtils.hide(progress);
                            if (new JSONObject(result).getString("success").equals("true")) {
                                ChatFragment.this.showConfirmReportDialog("" + ChatFragment.this.mainActivity.getResources().getString(R.string.report_receiver));
                            } else {
                                ChatFragment.this.showConfirmReportDialog("" + ChatFragment.this.mainActivity.getString(R.string.report_user_done));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ChatFragment.this.showConfirmReportDialog("" + ChatFragment.this.mainActivity.getResources().getString(R.string.report_receiver));
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Posts the feedback text with the fixed fields type "2" and so "1", plus the app and device
     * versions. Success closes the feedback dialog and shows a confirmation. If success is not
     * "true", the failure modal appears and the dialog stays open with its text, so it can be sent
     * again.
     */
    public void sendFeedback(String message, final Dialog dialog) {
        final ProgressDialog progressDialog = new ProgressDialog(this.mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + this.mainActivity.getResources().getString(R.string.sending_message));
        OkHttpClient client = new OkHttpClient();
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("message", "" + message).add("type", "2").add("so", "1").add("deviceVersion", AppHelper.getAppVersion(this.mainActivity)).add("appVersion", "" + getResources().getString(R.string.app_version)).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/sendFeedback").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                final String result = response.body().string();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (new JSONObject(result).getString("success").equals("true")) {
                                dialog.dismiss();
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.send_message_success));
                            } else {
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.send_message_failure));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Adds the just-sent message to the list locally, without waiting for a push. Request types
     * "3" and "2" show the request_send text instead of the body, and type "2" also gets
     * chatStatusId 1. The time comes from the device clock in 24-hour form. The input is cleared,
     * and a second later this user is recorded as the last sender and both list adapters get the
     * original message.
     */
    public void appendMessage(final String message, String messageType) {
        String textMessage = message;
        int status = -1;
        if (messageType.equals("3")) {
            textMessage = "" + this.mainActivity.getResources().getString(R.string.request_send);
        } else if (messageType.equals("2")) {
            textMessage = "" + this.mainActivity.getResources().getString(R.string.request_send);
            status = 1;
        }
        this.lastMessage = new PushMessage();
        this.lastMessage.senderFacebookId = "";
        this.lastMessage.message = textMessage;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatted with the same field order that getView parses, so locally added rows show a
        // date.
        final String datetime = sdf.format(new Date());
        this.lastMessage.dateTime = datetime;
        this.lastMessage.senderName = "";
        this.lastMessage.senderId = this.myUserId;
        this.lastMessage.messageTypeId = messageType;
        this.lastMessage.chatStatusId = status;
        this.messages.add(this.lastMessage);
        this.messageInput.setText("");
        this.messageAdapter.updateMessages(this.messages);
        this.messageAdapter.notifyDataSetChanged();
        // The delay lets the adapters update after the row itself has been drawn; the runnable
        // reads myUserId as a number.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatFragment.this.chatUser.senderIdLastestMessage = Integer.parseInt(ChatFragment.this.myUserId);
                ChatFragment.this.updateChatState(ChatFragment.this.chatAdapter, message, datetime);
                if (ChatFragment.this.requestsAdapter != null) {
                    ChatFragment.this.updateChatState(ChatFragment.this.requestsAdapter, message, datetime);
                }
            }
        }, 1000);
    }

    /**
     * Deletes the relationship for the given serviceId. On success the cached person lists in
     * Preferences are dropped, the request row is removed, and the badge is updated, with the tab
     * bar shown again once no requests remain; then the chat is dismissed. If success is not
     * "true", the connection message appears and the chat stays open.
     */
    public void deleteRelationship(String reason, String userId, final int position) {
        final ProgressDialog progressDialog = new ProgressDialog(this.mainActivity);
        progressDialog.setMessage("" + this.mainActivity.getResources().getString(R.string.delete_relation));
        progressDialog.setCancelable(false);
        progressDialog.show();
        OkHttpClient client = new OkHttpClient();
        // Only the session token, the serviceId and the partner id are sent.
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("serviceId", reason).add("otherUserId", userId).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/deleteRelationship").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                final String result = response.body().string();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (new JSONObject(result).getString("success").equals("true")) {
                                Preferences.removeString("listPersons", ChatFragment.this.mainActivity);
                                Preferences.removeString("listnewpersons", ChatFragment.this.mainActivity);
                                // -1 means the chat was not opened from the requests list
                                if (position != -1) {
                                    ChatFragment.this.mainActivity.personsList.remove(position);
                                }
                                if (ChatFragment.this.requestsAdapter != null) {
                                    ChatFragment.this.requestsAdapter.notifyDataSetChanged();
                                }
                                int listCount = ChatFragment.this.mainActivity.personsList.size();
                                if (listCount == 0) {
                                    ViewUtils.hide(ChatFragment.this.mainActivity.secondaryText);
                                    if (ChatFragment.this.mainActivity.tabContainer != null) {
                                        ViewUtils.show(ChatFragment.this.mainActivity.tabContainer);
                                    }
                                } else if (ChatFragment.this.mainActivity.secondaryText != null) {
                                    ChatFragment.this.mainActivity.secondaryText.setText("" + listCount);
                                }
                                ChatFragment.this.dismiss();
                            } else {
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Posts one message of the given type to /api/insertNewMessage. Request types "2" and "3" show
     * the chat spinner meanwhile. Only an HTTP success adds the message locally through
     * appendMessage and enables send again. Network failures and non-2xx codes also enable send
     * and show an error, and the message is then not listed.
     */
    public void insertMessage(final String userid, final String message, final String message_type) {
        if (message_type.equals("3") || message_type.equals("2")) {
            ViewUtils.show(this.chatProgress);
        }
        OkHttpClient client = new OkHttpClient();
        // deviceId is fixed at "1". The message goes out as passed in, which for text is already
        // URL-encoded by sendTextMessage.
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + userid).add("message", "" + message).add("messageTypeId", "" + message_type).add("deviceId", "1").build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/insertNewMessage").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.hide(ChatFragment.this.chatProgress);
                        ChatFragment.this.sendButton.setEnabled(true);
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read before the status check so it is logged for both outcomes.
                String result = response.body().string();
                Log.d("quimicaT", "respuesta send message: " + result);
                if (response.isSuccessful()) {
                    Looper.prepare();
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ViewUtils.hide(ChatFragment.this.chatProgress);
                                ViewUtils.hide(ChatFragment.this.requestUserContainer);
                                ChatFragment.this.sendButton.setEnabled(true);
                                ChatFragment.this.appendMessage(message, message_type);
                                // One-time rating prompt. Once at least five messages in the
                                // history came from someone other than myUserId, rate_app is saved
                                // and the rating dialog shown; a history of 8 with 5 from the
                                // partner triggers it, while 4 does not. The saved key keeps it
                                // from showing again.
                                if (!Preferences.containsKey("rate_app", ChatFragment.this.mainActivity)) {
                                    // Rebuilt from scratch on each send, so the count reflects the
                                    // current history, not earlier sends.
                                    ChatFragment.this.otherMessages.clear();
                                    int numMsg = ChatFragment.this.messageAdapter.messages.size();
                                    for (int i = 0; i < numMsg; i++) {
                                        PushMessage tempMessage = ChatFragment.this.messageAdapter.messages.get(i);
                                        if (!ChatFragment.this.myUserId.equals(tempMessage.senderId)) {
                                            ChatFragment.this.otherMessages.add(tempMessage.message);
                                        }
                                    }
                                    if (ChatFragment.this.otherMessages != null && ChatFragment.this.otherMessages.size() >= 5 && !Preferences.containsKey("rate_app", ChatFragment.this.mainActivity)) {
                                        Preferences.putString("rate_app", "Y", ChatFragment.this.mainActivity);
                                        ChatFragment.this.mainActivity.showRatingDialog();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            } finally {
                                response.body().close();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                } else {
                    ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.hide(ChatFragment.this.chatProgress);
                            ChatFragment.this.sendButton.setEnabled(true);
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets a frameless dialog style with the Holo light theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
    }

    /**
     * Used by the push receiver when a message from the partner arrives. After 400 ms chatUser
     * shows zero unread messages with the new text and time, and the given adapter redraws; a null
     * adapter skips it.
     */
    public void refreshChatState(final ArrayAdapter<UserProfile> adapter, final String message, final String datetime) {
        if (adapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatUser.numberMessageNotRead = "0";
                    chatUser.lastestMessage = message;
                    chatUser.date = datetime;
                    adapter.notifyDataSetChanged();
                }
            }, 400);
        }
    }

    /**
     * Fetches the history and chat state from /api/getChat, parsed with Gson into HomeResponse. On
     * success it enables input, stores the request count and status, and dismisses the chat for
     * status 3. It then fills the header, sets the lock icon from the private picture count and
     * builds a new MessageAdapter on the messages list. An empty history shows the introduction
     * panel. Any exception, including JSON errors, hides the spinner and shows the server-error
     * toast.
     */
    public void loadChat(String otherUserId) {
        ViewUtils.show(this.chatProgress);
        OkHttpClient client = new OkHttpClient();
        // Only the session token and the partner id are sent.
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + otherUserId).build();
        client.newCall(new Request.Builder()
        .url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/getChat")
        .post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.hide(ChatFragment.this.chatProgress);
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String result = response.body().string();
                Log.d("quimicaT", "respuesta  chats  " + result);
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final HomeResponse homeResponse = new com.google.gson.Gson().fromJson(result, HomeResponse.class);
                            // Hidden first, so only the type 4 branch below that shows it leaves
                            // it visible.
                            ViewUtils.hide(ChatFragment.this.passGoldContainer);
                            if (homeResponse.success) {
                                ChatFragment.this.setInputEnabled(true);
                                ChatFragment.this.remainingRequests = homeResponse.chatRequestCount;
                                ChatFragment.this.chatUser.chatStatusId = homeResponse.chatStatusId;
                                ChatFragment.this.chatUser.requestToMe = homeResponse.requestToMe;
                                if (ChatFragment.this.chatUser.chatStatusId == 3) {
                                    if (ChatFragment.this.optionsAdapter != null) {
                                        ChatFragment.this.optionsAdapter.notifyDataSetChanged();
                                    }
                                    ChatFragment.this.dismiss();
                                }
                                if (ChatFragment.this.chatUser.userId.equals("1") || ChatFragment.this.chatUser.userId.equals("2")) {
                                    ViewUtils.hide(ChatFragment.this.moreOptionsContainer);
                                } else {
                                    // An age of 0 is not shown, leaving the header with just the
                                    // name.
                                    if (homeResponse.age != 0) {
                                        ChatFragment.this.senderNameText.setText(ChatFragment.this.chatUser.name + ", " + homeResponse.age + " " + ChatFragment.this.mainActivity.getString(R.string.age));
                                    }
                                    ChatFragment.this.provinceText.setText("" + homeResponse.city);
                                    // The city line is removed from the layout when the city is
                                    // null or empty.
                                    ChatFragment.this.provinceText.setVisibility((homeResponse.city == null || homeResponse.city.length() <= 0) ? View.GONE : View.VISIBLE);
                                    // The lock button appears, with the appear animation, for chat
                                    // types 2 and 3 or an accepted chat (status 2).
                                    if (ChatFragment.this.chatType == 3 || ChatFragment.this.chatType == 2 || ChatFragment.this.chatUser.chatStatusId == 2) {
                                        ViewUtils.show(ChatFragment.this.moreOptionsContainer);
                                        AnimationHelper.animateAppear(ChatFragment.this.mainActivity, ChatFragment.this.moreOptionsContainer);
                                    } else {
                                        ViewUtils.hide(ChatFragment.this.moreOptionsContainer);
                                    }
                                }
                                // With no pictures the lock button uses icono_candado_gris;
                                // otherwise it uses icono_candado_rojo_bola and the count is
                                // bolded. lockCount is what the lock button's click checks.
                                if (homeResponse.privatePicCount == 0) {
                                    ChatFragment.this.lockCount = homeResponse.privatePicCount;
                                    ChatFragment.this.privatePicturesCountText.setText("" + ChatFragment.this.lockCount);
                                    ChatFragment.this.moreOptionsButton.setImageResource(R.drawable.icono_candado_gris);
                                } else {
                                    ChatFragment.this.lockCount = homeResponse.privatePicCount;
                                    ChatFragment.this.privatePicturesCountText.setText("" + ChatFragment.this.lockCount);
                                    ChatFragment.this.privatePicturesCountText.setTypeface(null, Typeface.BOLD);
                                    ChatFragment.this.moreOptionsButton.setImageResource(R.drawable.icono_candado_rojo_bola);
                                }
                                // A missing results array becomes an empty list, so the size
                                // checks below and the new adapter always get a list.
                                ChatFragment.this.messages = homeResponse.results != null ? homeResponse.results : new ArrayList<PushMessage>();
                                // An empty history shows the intro panel with an animated,
                                // circle-cropped partner avatar and its own spinner.
                                if (ChatFragment.this.messages == null || ChatFragment.this.messages.size() <= 0) {
                                    ViewUtils.show(ChatFragment.this.requestUserContainer);
                                    Animation animation = AnimationUtils.loadAnimation(ChatFragment.this.mainActivity, R.anim.apper_scale);
                                    ChatFragment.this.photoPreviewContainer.startAnimation(animation);
                                    ViewUtils.show(ChatFragment.this.userImageProgress);
                                    Picasso.with(ChatFragment.this.mainActivity).load(ChatFragment.this.chatUser.avatar).placeholder(R.drawable.no_foto).transform(new CircleTransformation()).into(ChatFragment.this.userImage, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            ViewUtils.hide(ChatFragment.this.userImageProgress);
                                        }

                                        @Override
                                        public void onError() {
                                            ViewUtils.hide(ChatFragment.this.userImageProgress);
                                        }
                                    });
                                    // Type 4 intro. Users whose stored user_status is "4" or
                                    // genere is "2" may request: with 0 left the wait time is
                                    // fetched and the options hidden, with 1 the singular
                                    // missing_one_request is used, and with 3 missing_request
                                    // shows "3". Everyone else sees the pass-gold panel and
                                    // disabled input, and tapping the field then opens the store
                                    // through onClick.
                                    if (ChatFragment.this.chatType == 4) {
                                        String genere = Preferences.getString("genere", ChatFragment.this.mainActivity);
                                        String userStatus = Preferences.getString("user_status", ChatFragment.this.mainActivity);
                                        if (userStatus.equals("4") || genere.equals("2")) {
                                            ChatFragment.this.requestTitleText.setText(ChatFragment.this.mainActivity.getString(R.string.call_attendent_message));
                                            ViewUtils.show(ChatFragment.this.requestCountText);
                                            ChatFragment.this.setInputEnabled(true);
                                            if (ChatFragment.this.remainingRequests == 0) {
                                                ViewUtils.hide(ChatFragment.this.requestTitleText);
                                                ViewUtils.show(ChatFragment.this.waitTimeText);
                                                ChatFragment.this.waitTimeText.setText(ChatFragment.this.mainActivity.getString(R.string.miss_next_reload_init));
                                                ChatFragment.this.loadWaitTime("2");
                                                ViewUtils.hide(ChatFragment.this.optionsContainer);
                                                ChatFragment.this.requestCountText.setText(ChatFragment.this.mainActivity.getString(R.string.have_exhausted_your_daily_requests));
                                            } else {
                                                ViewUtils.show(ChatFragment.this.requestTitleText);
                                                ViewUtils.makeInvisible(ChatFragment.this.waitTimeText);
                                                if (ChatFragment.this.remainingRequests == 1) {
                                                    ChatFragment.this.requestCountText.setText(ChatFragment.this.getString(R.string.missing_one_request, "" + ChatFragment.this.remainingRequests));
                                                } else {
                                                    ChatFragment.this.requestCountText.setText(ChatFragment.this.getString(R.string.missing_request, "" + ChatFragment.this.remainingRequests));
                                                }
                                            }
                                        } else {
                                            ViewUtils.show(ChatFragment.this.requestTitleText);
                                            ViewUtils.show(ChatFragment.this.passGoldContainer);
                                            ChatFragment.this.requestTitleText.setText(ChatFragment.this.chatUser.name + "  aún no te ha visto.\nSigue jugando a química...");
                                            ChatFragment.this.setInputEnabled(false);
                                            ChatFragment.this.messageInput.setHint(ChatFragment.this.mainActivity.getString(R.string.active_mode_gold));
                                        }
                                    } else {
                                        ViewUtils.show(ChatFragment.this.requestTitleText);
                                        ChatFragment.this.requestTitleText.setText(ChatFragment.this.mainActivity.getResources().getString(R.string.say_to));
                                        ChatFragment.this.setInputEnabled(true);
                                    }
                                } else {
                                    ViewUtils.hide(ChatFragment.this.requestUserContainer);
                                }
                                // A new adapter on each load, sharing the new list with the
                                // fragment, so pushes and local sends reach it.
                                ChatFragment.this.messageAdapter = new MessageAdapter(ChatFragment.this.mainActivity, ChatFragment.this.messages);
                                ChatFragment.this.messagesList.setAdapter(ChatFragment.this.messageAdapter);
                                KeyboardUtil.hideKeyboard(ChatFragment.this.messageInput);
                            }
                            ViewUtils.hide(ChatFragment.this.chatProgress);
                        } catch (Exception e) {
                            ViewUtils.hide(ChatFragment.this.chatProgress);
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Disabling makes the text field non-focusable, and onClick treats that as the cue to open the
     * store when the field is tapped. The send and emoji buttons follow the same flag.
     */
    public void setInputEnabled(boolean enabled) {
        this.messageInput.setFocusable(enabled);
        this.sendButton.setEnabled(enabled);
        this.emojiButton.setEnabled(enabled);
    }

    /**
     * Starts a chat request to the partner. On success the status becomes 1 and the message is
     * posted as type "2", which appendMessage shows as request_send. errorNum 4 shows the
     * daily-limit message, and any other failure asks the user to try again. A reply without
     * errorNum throws JSONException and shows the server-error toast.
     */
    public void requestChat(String otherUserId, final String message) {
        final ProgressDialog progressDialog = new ProgressDialog(this.mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + this.mainActivity.getString(R.string.sending_request_chat));
        OkHttpClient client = new OkHttpClient();
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + otherUserId).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/requestChat").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                final String result = response.body().string();
                Log.d("quimicaT", "response request chat " + result);
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResponse = new JSONObject(result);
                            if (jsonResponse.getString("success").equals("true")) {
                                if (ChatFragment.this.chatUser != null) {
                                    ChatFragment.this.chatUser.chatStatusId = 1;
                                }
                                if (ChatFragment.this.optionsAdapter != null) {
                                    ChatFragment.this.optionsAdapter.notifyDataSetChanged();
                                }
                                // The status is set here as well as in the null-checked assignment
                                // above; insertMessage then runs with the updated value.
                                ChatFragment.this.chatUser.chatStatusId = 1;
                                ChatFragment.this.insertMessage(ChatFragment.this.chatUser.userId, "" + message, "2");
                                KeyboardUtil.hideKeyboard(ChatFragment.this.messageInput);
                            } else if (jsonResponse.getInt("errorNum") == 4) {
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getString(R.string.have_exhausted_your_daily_requests));
                            } else {
                                AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.try_again));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Fetches the partner's private pictures. The gimgs value is read as text and parsed with Gson
     * into PhotoInfo entries. Every photo starts unchecked, and a new PrivatePhotoAdapter replaces
     * any earlier selection before the gallery slides in. A null or empty array only shows the
     * no-pictures message; a success value other than "true" asks the user to try again.
     */
    public void loadPrivatePictures(String otherUserId) {
        final ProgressDialog progressDialog = new ProgressDialog(this.mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + this.mainActivity.getResources().getString(R.string.fecth_private_pictures));
        OkHttpClient client = new OkHttpClient();
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + otherUserId).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/getPrivatePictures").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                final String result = response.body().string();
                Log.d("quimicaT", "respuesta request photos: " + result);
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResponse = new JSONObject(result);
                            if (jsonResponse.getString("success").equals("true")) {
                                String photosJson = jsonResponse.getString("gimgs");
                                PhotoInfo[] photos = new com.google.gson.Gson().fromJson(photosJson, PhotoInfo[].class);
                                if (photos == null || photos.length <= 0) {
                                    AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.chatUser.name + " " + ChatFragment.this.mainActivity.getResources().getString(R.string.message_private_pictures));
                                    return;
                                }
                                ArrayList<PhotoInfo> photoList = new ArrayList<>();
                                int length = photos.length;
                                for (int i = 0; i < length; i++) {
                                    PhotoInfo photo = photos[i];
                                    // Clears any checked flag from the server data, so no photo
                                    // starts selected.
                                    photo.checked = false;
                                    photoList.add(photo);
                                }
                                ChatFragment.this.privatePhotosAdapter = new PrivatePhotoAdapter(ChatFragment.this.mainActivity, photoList);
                                ChatFragment.this.privatePhotosGrid.setAdapter(ChatFragment.this.privatePhotosAdapter);
                                ViewUtils.show(ChatFragment.this.privatePhotosContainer);
                                Animation animation = AnimationUtils.loadAnimation(ChatFragment.this.mainActivity, R.anim.up_to_bottom);
                                ChatFragment.this.privatePhotosContainer.startAnimation(animation);
                                return;
                            }
                            AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.try_again));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Asks for the selected pictures; picsIds is the JSON object built in onClick. On success the
     * gallery closes and insertMessage posts one type "3" message per selected id, each as its own
     * request, before the selection is cleared. Otherwise the selection is kept.
     */
    public void requestPrivatePictures(String picsIds) {
        final ProgressDialog progressDialog = new ProgressDialog(this.mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.txtProgressDialog)).setText("" + this.mainActivity.getResources().getString(R.string.sending_request_private_pictures));
        OkHttpClient client = new OkHttpClient();
        // The partner id comes from chatUser, not from a parameter.
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("otherUserId", "" + this.chatUser.userId).add("picsIds", "" + picsIds).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/requestPrivatePictures").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                final String result = response.body().string();
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (new JSONObject(result).getString("success").equals("true")) {
                                ViewUtils.hide(ChatFragment.this.privatePhotosContainer);
                                // The count is taken before the loop and the list cleared after
                                // it, so every picked id is sent before the selection empties.
                                int numSelectedPictures = ChatFragment.this.privatePhotosAdapter.selectedIds.size();
                                for (int i = 0; i < numSelectedPictures; i++) {
                                    ChatFragment.this.insertMessage(ChatFragment.this.chatUser.userId, "" + ChatFragment.this.privatePhotosAdapter.selectedIds.get(i), "3");
                                }
                                if (ChatFragment.this.privatePhotosAdapter.selectedIds != null) {
                                    ChatFragment.this.privatePhotosAdapter.selectedIds.clear();
                                }
                                return;
                            }
                            AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", "" + ChatFragment.this.mainActivity.getResources().getString(R.string.try_again));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Non-cancelable confirmation with the given text; only the close button dismisses it. The
     * image depends on the stored genere: "1" picks denunciado_chica, anything else
     * denunciado_chico.
     */
    public void showConfirmReportDialog(String message) {
        final Dialog dialog = new Dialog(this.mainActivity, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_confirm_report);
        TextView messageText = (TextView) dialog.findViewById(R.id.txtTitleReport);
        messageText.setTypeface(FontUtils.getTypeface(this.mainActivity));
        messageText.setText("" + message);
        String genere = "" + Preferences.getString("genere", this.mainActivity);
        Button closeButton = (Button) dialog.findViewById(R.id.btnClose);
        ((ImageView) dialog.findViewById(R.id.imgReportPerson)).setImageResource(genere.equals("1") ? R.drawable.denunciado_chica : R.drawable.denunciado_chico);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks how long until requests reload for the given serviceId. The time field is in
     * milliseconds; it is shown at once as hh:mm:ss and then counted down by a WaitTimer that
     * ticks every second, so 90,000 ms shows "00:01:30". A success value other than "true" shows
     * the connection message and starts no timer.
     */
    public void loadWaitTime(String reason) {
        OkHttpClient client = new OkHttpClient();
        FormBody formEncodingBuilder = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", this.mainActivity)).add("serviceId", reason).build();
        client.newCall(new Request.Builder().url(ChatFragment.this.mainActivity.getString(R.string.url_server) + "/api/getWaitTime").post(formEncodingBuilder).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String result = response.body().string();
                Log.d("quimicaT", "respuesta  getTime: " + result);
                Looper.prepare();
                ChatFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonGetTime = new JSONObject(result);
                            if (jsonGetTime.getString("success").equals("true")) {
                                int waitMillis = jsonGetTime.getInt("time");
                                String time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(waitMillis), TimeUnit.MILLISECONDS.toMinutes(waitMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(waitMillis)), TimeUnit.MILLISECONDS.toSeconds(waitMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(waitMillis)));
                                ChatFragment.this.waitTimeText.setText(ChatFragment.this.getString(R.string.miss_next_reload, "" + time));
                                // Stored in waitTimer so goBack and onStop can cancel the
                                // countdown.
                                ChatFragment.this.waitTimer = new WaitTimer(waitMillis, 1000, ChatFragment.this.waitTimeText);
                                ChatFragment.this.waitTimer.start();
                                return;
                            }
                            AppHelper.showModalDialog(ChatFragment.this.mainActivity, "", ChatFragment.this.mainActivity.getResources().getString(R.string.check_internet));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatFragment.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Routes clicks by view id. The send button first checks for picked gallery photos, which are
     * requested instead of any text. Otherwise the chat type and chatUser.chatStatusId decide
     * between sending text, explaining a rejection or a pending request, and starting a chat
     * request.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_chat_message_button) {
            if (this.privatePhotosAdapter != null && this.privatePhotosAdapter.selectedIds != null && this.privatePhotosAdapter.selectedIds.size() > 0) {
                this.sendButton.startAnimation(this.buttonAnimation);
                // Numbers the picked ids from 1, so ids 17 and 42 become {"1":"17","2":"42"}.
                JSONObject jsonPhotos = new JSONObject();
                int numPhotos = this.privatePhotosAdapter.selectedIds.size();
                for (int i = 0; i < numPhotos; i++) {
                    try {
                        jsonPhotos.put("" + (i + 1), "" + this.privatePhotosAdapter.selectedIds.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                requestPrivatePictures(jsonPhotos.toString());
            } else {
                String dialogText;
                // Any send tap also closes the overflow menu.
                ViewUtils.hide(this.moreVerticalContainer);
                String genere = Preferences.getString("genere", this.mainActivity);
                String userStatus = Preferences.getString("user_status", this.mainActivity);
                // Types 3, 1 and 2, then any accepted chat (status 2), send directly, checked in
                // that order.
                if (this.chatType == 3) {
                    sendTextMessage();
                } else if (this.chatType == 1) {
                    sendTextMessage();
                } else if (this.chatType == 2) {
                    sendTextMessage();
                } else if (this.chatUser.chatStatusId == 2) {
                    sendTextMessage();
                } else if (this.chatUser.chatStatusId == 3) {
                    final Dialog dialog = new Dialog(this.mainActivity, R.style.PauseDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.modal_general);
                    ((TextView) dialog.findViewById(R.id.text)).setText(this.chatUser.name + " " + this.mainActivity.getString(R.string.other_user_rejected_chat));
                    Button cancel = (Button) dialog.findViewById(R.id.exit);
                    ViewUtils.hide(cancel);
                    ((Button) dialog.findViewById(R.id.accept)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            ChatFragment.this.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if (this.chatType == 4) {
                    if (this.chatUser.chatStatusId == 2) {
                        sendTextMessage();
                    } else if (this.remainingRequests > 0 && (userStatus.equals("4") || genere.equals("2")) && this.chatUser.chatStatusId == 0) {
                        if (this.chatUser.chatStatusId == 1) {
                            this.sendButton.startAnimation(this.buttonAnimation);
                            if (Preferences.getString("genere", this.mainActivity).equals("1")) {
                                dialogText = "Tu mensaje fue enviado a " + this.chatUser.name + ", debes esperar a que responda, " + "para poder hablar con ella.";
                            } else {
                                dialogText = "Tu mensaje fue enviado a " + this.chatUser.name + ", debes esperar a que responda, " + "para poder hablar con él.";
                            }
                            AppHelper.showModalDialog(this.mainActivity, "", dialogText);
                        } else if (this.messages != null && this.messages.size() > 0 && this.chatUser.chatStatusId == 2) {
                            sendTextMessage();
                        } else {
                            // A request needs a trimmed message of at least four characters:
                            // "hola" passes, while "hey" gets the longer-message dialog.
                            this.sendButton.startAnimation(this.buttonAnimation);
                            String message = this.messageInput.getText().toString().trim();
                            if (message.length() >= 4) {
                                requestChat(this.chatUser.userId, message);
                            } else {
                                AppHelper.showModalDialog(this.mainActivity, "", "" + this.mainActivity.getString(R.string.write_a_longer_message));
                            }
                        }
                    } else if (this.chatUser.chatStatusId == 1) {
                        this.sendButton.startAnimation(this.buttonAnimation);
                        if (Preferences.getString("genere", this.mainActivity).equals("1")) {
                            dialogText = "Tu mensaje fue enviado a " + this.chatUser.name + ", debes esperar a que responda, " + "para poder hablar con ella.";
                        } else {
                            dialogText = "Tu mensaje fue enviado a " + this.chatUser.name + ", debes esperar a que responda, " + "para poder hablar con él.";
                        }
                        AppHelper.showModalDialog(this.mainActivity, "", dialogText);
                    } else {
                        this.sendButton.startAnimation(this.buttonAnimation);
                    }
                }
            }
        } else if (v.getId() == R.id.senderimage) {
            goBack();
        } else if (v.getId() == R.id.imgBack) {
            goBack();
        } else if (v.getId() == R.id.containerOptionsBackChat) {
            goBack();
        } else if (v.getId() == R.id.btnFeedBack) {
            showFeedbackDialog();
        } else if (v.getId() == R.id.senderName) {
            // Tapping the name closes an open menu first. The special partner ids "1" and "2" show
            // a no-profile message instead of a profile.
            if (this.moreVerticalContainer.getVisibility() == View.VISIBLE) {
                ViewUtils.hide(this.moreVerticalContainer);
            } else if (this.chatUser.userId.equals("1") || this.chatUser.userId.equals("2")) {
                AppHelper.showModalDialog(this.mainActivity, "", "" + this.mainActivity.getResources().getString(R.string.message_no_profile));
            } else {
                new ProfileFragment(this.mainActivity, this.chatUser, 4).show(this.mainActivity.fragmentManager, "DetailProfileFragment.TAG");
            }
        } else if (v.getId() == R.id.chat_editText && !this.messageInput.isFocusable()) {
            new StoreFragment(this.mainActivity, 1).show(this.mainActivity.fragmentManager, "DialogStore.TAG");
        }
    }

    /**
     * Registers the push receiver and reloads the history each time the chat resumes, or closes
     * the chat at once if it was rejected. It also installs a back-key handler on the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.pushReceiver != null) {
            // Registered on the activity, so onPause must unregister it to balance this call.
            this.mainActivity.registerReceiver(this.pushReceiver, this.pushFilter);
        }
        if (this.chatUser.chatStatusId == 3) {
            dismiss();
        } else {
            loadChat(this.chatUser.userId);
        }
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // On key up the back key hides the menu or leaves the chat. On key down it
                    // first hides a showing keyboard, then the menu, and otherwise leaves. Every
                    // back-key path returns true, so the dialog's default handling does not run;
                    // other keys return false.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            if (ChatFragment.this.moreVerticalContainer.getVisibility() == View.VISIBLE) {
                                ViewUtils.hide(ChatFragment.this.moreVerticalContainer);
                            } else {
                                ChatFragment.this.goBack();
                            }
                            return true;
                        } else if (((InputMethodManager) ChatFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()) {
                            KeyboardUtil.hideKeyboard(ChatFragment.this.messageInput);
                            return true;
                        } else if (ChatFragment.this.moreVerticalContainer.getVisibility() == View.VISIBLE) {
                            ViewUtils.hide(ChatFragment.this.moreVerticalContainer);
                            return true;
                        } else {
                            ChatFragment.this.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Unregisters the receiver registered in onResume, so pushes that arrive while paused are not
     * added to this chat.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.pushReceiver != null) {
            this.mainActivity.unregisterReceiver(this.pushReceiver);
        }
    }

    /**
     * Clears the shared history and stops the countdown; the next onResume reloads the history
     * from the server.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.messages != null) {
            this.messages.clear();
        }
        if (this.waitTimer != null) {
            this.waitTimer.cancel();
        }
    }
}
