/*
 * Lets an admin mint a voucher code. Either button writes a new MFCVoucher under vouchers/<code>
 * in the Firebase database and shows the code on screen. Only the admin button sets the voucher's
 * admin flag.
 */
package com.calvidex.myfuelcheckrelease;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.UUID;

/**
 * Admin screen, opened from settings for admins only. Creates voucher codes that grant editor or
 * admin status when redeemed in settings.
 */
public class AdminActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView voucherCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        findViewById(R.id.editorVoucherButton).setOnClickListener(this);
        findViewById(R.id.adminVoucherButton).setOnClickListener(this);
        // Kept in a field so onClick can show each new code.
        voucherCodeText = findViewById(R.id.voucherCodeText);
    }

    @Override
    public void onClick(View view) {
        // Any click that is not from the admin button makes a non-admin voucher.
        boolean admin = view.getId() == R.id.adminVoucherButton;
        // Takes the first 8 characters of a random UUID's text and upper-cases them, giving 8 hex
        // digits. The code is also the voucher's database key.
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        FirebaseDatabase.getInstance().getReference("vouchers/" + code)
                .setValue(new MFCVoucher(code, null, false, admin));
        voucherCodeText.setText(code);
    }
}
