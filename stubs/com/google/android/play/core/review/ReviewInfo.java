/* Stand-in for Play In-App Review (com.google.android.play.core.review), which needs the Play Store app. */
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
