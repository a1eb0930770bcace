/*
 * Defines three rating states, each tied to a fixed int code so that a rating can be stored as a
 * number and read back.
 */
package com.mirinix.wunderkauf.andtinder.model;

public class Likes {

    public enum Like {
        None(0),
        Liked(1),
        Disliked(2);

        public final int value;

        Like(int value) {
            this.value = value;
        }

        /**
         * Scans all constants for a matching code, so an unknown code such as 5 returns null
         * rather than throwing.
         */
        public static Like fromValue(int val) {
            for (Like type : values()) {
                if (type.value == val) {
                    return type;
                }
            }

            return null;
        }
    }
}
