package com.ixvizo.questionfeedback;

import android.app.Application;

import com.ixvizo.questionfeedback.utils.FileUtils;

/**
 * Holds the application for the feedback module; the host app calls init at start so the log
 * folders exist before anything is logged.
 */
public class QuestionApplication {

    public static Application application;

    public static void init(Application app) {
        application = app;
        FileUtils.init(app);
    }
}
