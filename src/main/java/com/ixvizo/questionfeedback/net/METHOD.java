/*
 * The HTTP verbs that the feedback network code can name.
 */
package com.ixvizo.questionfeedback.net;

public enum METHOD {
    GET, POST, PUT, DELETE
}
