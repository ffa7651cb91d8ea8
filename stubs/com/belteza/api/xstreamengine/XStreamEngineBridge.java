// Stand-in for the Belteza viewer's XStreamEngineBridge, a paid AI service: no credits and no answer.
// Only a test's own call gives it credits and a reply.
package com.belteza.api.xstreamengine;

import java.nio.charset.StandardCharsets;

public enum XStreamEngineBridge {
    INSTANCE;

    private int credits = 0;
    private String reply = null;

    public int getCredits() {
        return credits;
    }

    /** Writes the reply into result and returns its length, or 0 when there is no credit or no reply. */
    public int CameraPathAI(byte[] image, int imageLength, byte[] prompt, int promptLength, byte[] result) {
        if (credits < 1 || reply == null) {
            return 0;
        }
        credits--;
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(answer, 0, result, 0, answer.length);
        return answer.length;
    }

    /** For tests only. */
    public void setCreditsAndReply(int credits, String reply) {
        this.credits = credits;
        this.reply = reply;
    }
}
