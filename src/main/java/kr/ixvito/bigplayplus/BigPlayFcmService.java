/*
 * Handles incoming Firebase data messages by reading the data map and then posting a system
 * notification whose tap opens LoadingActivity with the "go_url" value. When the payload asks for
 * it, it also starts PushActivity first. The "p_img" value is used twice: it is passed to
 * PushActivity and it decides the notification style in sendNotification. Both paths run on the
 * same call, so one message can open an activity and also leave a notification.
 */
package kr.ixvito.bigplayplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.PushActivity;
import kr.ixvito.bigplayplus.common.Util;

public class BigPlayFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> payload = remoteMessage.getData();
        String title = payload.get("title");
        String s_title = payload.get("s_title");
        String text = payload.get("text");
        String s_img = payload.get("p_img");
        String p_url = payload.get("p_url");
        String p_gubun = payload.get("p_gubun");
        String target_url = payload.get("go_url");

        // PushActivity opens only when p_gubun is exactly "Y" and the screen is in portrait.
        // Putting the constant first means a missing p_gubun (null) just skips this branch.
        if ("Y".equals(p_gubun) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, PushActivity.class);
            intent.putExtra("p_url", p_url);
            intent.putExtra("p_img", s_img);

            // A Service has no activity task of its own, so an activity started from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // The notification is posted in every case, whether or not PushActivity was started above.
        sendNotification(title, s_title, text, s_img, target_url);
    }

    private void sendNotification(String title, String s_title, String text, String s_img, String target_url) {
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent view = new Intent(this, LoadingActivity.class);
        // CLEAR_TOP brings back an existing LoadingActivity in the task and clears the activities
        // above it, so the task does not fill up with copies.
        view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        view.putExtra("go_url", target_url);
        // Request code 0 and notification id 1 are fixed, so each new push replaces the previous
        // notification, and FLAG_UPDATE_CURRENT puts its extras into the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* 요청 코드 */, view, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // This id must match the NotificationChannel created below, or Android 8.0 and later will
        // not show the notification.
        String channelId = "1"; // 알림채널 아이디
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(Notification.PRIORITY_MAX)
            .setVibrate(new long[] { 0, 1000 })
            .setContentIntent(pendingIntent);

        // A null or empty image value falls back to plain text. Otherwise the expanded view shows
        // the bitmap with text as its summary, and the collapsed line is the bottom_scroll string
        // followed by s_title.
        if (s_img != null && !s_img.equals("")) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

            bigPictureStyle.setSummaryText(text);
            bigPictureStyle.bigPicture(Util.getBitmap(s_img));
            builder.setContentText(getString(R.string.bottom_scroll) + s_title);
            builder.setStyle(bigPictureStyle);
        } else {
            builder.setContentText(text);
        }

        // Oreo 이상
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "My Notifications";
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            notifManager.createNotificationChannel(channel);

        }

        notifManager.notify(1, builder.build());
    }
}
