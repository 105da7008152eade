/*
 * Holds one comment with its author and produces display text for it. getP2n formats the comment's
 * age against the TimeUtils server clock. formatContent adds a UserPage span over the mentioned
 * user inside the content builder. setAt must supply the mention text and its start index before
 * formatContent runs, and formatContent edits content in place only once.
 */
package com.lorleren.bean;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorleren.tools.TimeUtils;
import com.lorleren.tools.UserPage;

import java.io.Serializable;

public class CommentBean implements Serializable {
    private String cuuid;
    private long uid;
    private String nick;
    private String uimg;
    private String faceUrl;
    private String at;
    private int atIndex;
    private int type;
    private long time;
    private SpannableStringBuilder content;
    private boolean isformatContent;

    public String getCuuid() {
        return cuuid;
    }

    public void setCuuid(String cuuid) {
        this.cuuid = cuuid;
    }

    /**
     * Uses the absolute gap, so future times count like past ones. Under ten minutes it shows
     * floored minutes with a minimum of 1: 20 s gives 1分钟前, 9 min 59 s gives 9分钟前. Otherwise it
     * puts the minute format after two spaces and prefixes 今天 on the same server day, dayFormat
     * this year, or yearFormat before.
     */
    public String getP2n() {
        String p2nTime = "";
        long currentServerTime = TimeUtils.getInstance().getServerCurrentTime();
        long timeDuration = currentServerTime - time;
        if (timeDuration < 0) {
            timeDuration = -timeDuration;
        }

        if (timeDuration < 10 * DateUtils.MINUTE_IN_MILLIS) {
            long timeDurationMinute = (timeDuration) / DateUtils.MINUTE_IN_MILLIS;
            if (timeDurationMinute <= 0) {
                timeDurationMinute = 1;
            }
            p2nTime = timeDurationMinute + "分钟前";
        } else {
            p2nTime += "  " + TimeUtils.getInstance().minFormat(time);
            if (TimeUtils.getInstance().isSameDay(time, TimeUtils.getInstance().getServerCurrentTime())) {
                p2nTime = "今天" + p2nTime;
            } else {
                if (TimeUtils.getInstance().isThisYear(time)) {
                    p2nTime = TimeUtils.getInstance().dayFormat(time) + p2nTime;
                } else {
                    p2nTime = TimeUtils.getInstance().yearFormat(time) + p2nTime;
                }
            }
        }
        return p2nTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long userId) {
        this.uid = userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String userNick) {
        this.nick = userNick;
    }

    /**
     * @return the userPicSrc
     */
    public String getUimg() {
        return uimg;
    }

    /**
     * @param uimg the userPicSrc to set
     */
    public void setUimg(String uimg) {
        this.uimg = uimg;
    }

    public String getAt() {
        return at;
    }

    /**
     * index is where the mention starts in content; formatContent uses it as the span start.
     */
    public void setAt(String toUserNick, int index) {
        atIndex = index;
        this.at = toUserNick;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public SpannableStringBuilder getContent() {
        return content;
    }

    public void setContent(SpannableStringBuilder content) {
        this.content = content;
    }

    public boolean isFormatContent() {
        return isformatContent;
    }

    /**
     * Needs nick and content non-empty. Otherwise, or after a first run, it returns content
     * unchanged. at must read id:name with a numeric id, or parseLong or the array access throws.
     * The span covers the name length plus 2, e.g. at 42:bob with index 3 spans 3 to 8, and must
     * fit inside content. The flag is never cleared, so content set later gets no span.
     */
    public SpannableStringBuilder formatContent(Context context) {
        SpannableStringBuilder res;
        if (!isformatContent && !TextUtils.isEmpty(nick) && !TextUtils.isEmpty(content)) {
            // Span replay nick
            if (!TextUtils.isEmpty(at)) {
                String[] simpleUser = at.split(":");
                UserPage userPage = new UserPage(context, Long.parseLong(simpleUser[0]));
                content.setSpan(userPage, atIndex, atIndex + simpleUser[1].length() + 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            isformatContent = true;
            res = content;
        } else {
            res = content;
        }
        return res;
    }

}
