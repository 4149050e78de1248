package com.calvidex.myfuelcheckrelease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.firebase.ui.auth.SignInStandInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: creates InitialActivity, the launcher, as Android would, runs its loading loop, opens
 * the sign-in screen that it asks for, and prints what each screen shows.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.reset();
        InitialActivity app = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Host.idleFor(1500);
        System.out.println("== InitialActivity ==\n" + Host.screen(app));

        Intent signIn = shadowOf(app).getNextStartedActivityForResult().intent;
        Activity signInScreen = Robolectric.buildActivity(SignInStandInActivity.class, signIn).setup().get();
        System.out.println("== Sign-in screen ==\n" + Host.screen(signInScreen));
    }
}
