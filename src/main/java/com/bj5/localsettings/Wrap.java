/*
 * Keeps a string only in the form produced by BJMD5CAST.b64Wrap and gives it back through toString
 * via b64Unwrap; null or empty input stores null, which toString returns as an empty string.
 */
package com.bj5.localsettings;

import com.bj5.sess.BJMD5CAST;

import java.io.Serializable;

public final class Wrap implements Serializable {
            
            private static final long serialVersionUID = 991002L;
            /**
             * This shared instance is built from null, so its wrapped() is null and toString gives
             * "".
             */
            public static final Wrap EMPTY = new Wrap(null);

            private String wrapped;

            public Wrap(String plain) {
                if (plain == null || plain.length() == 0) {
                    wrapped = null;
                } else {
                    wrapped = BJMD5CAST.b64Wrap(plain, "## Failed to wrap ##");
                }
            }
            
            public String wrapped() {
                return wrapped;
            }

            @Override
            public String toString() {
                if (wrapped == null) {
                    return "";
                }
                return BJMD5CAST.b64Unwrap(wrapped, "## Failed to unwrap ##");
            }

        }
