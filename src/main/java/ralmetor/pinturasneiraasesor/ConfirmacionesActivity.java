/*
 * Shows a two-button notice whose title, message and button labels all come from string extras of
 * the starting intent. The first button only closes the screen. The second opens RegistroActivity
 * and then closes this one, so pressing back from registration does not come back to this notice.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Notice screen. The intent's extras give the title ("titulo"), the message ("msg") and the two
 * button labels: "btn" closes the screen, "btn2" opens activity registration.
 */
public class ConfirmacionesActivity extends Activity {

    TextView titulo, mensaje;
    Button btn, btn2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmaciones);

        titulo = (TextView) findViewById(R.id.tvTitulo);
        mensaje = (TextView) findViewById(R.id.tvMsg);
        btn = (Button) findViewById(R.id.btnUno);
        btn2 = (Button) findViewById(R.id.btnDos);

        // A missing extra gives null, and setText(null) shows empty text, so a caller may leave
        // out any of the four extras.
        titulo.setText(getIntent().getStringExtra("titulo"));
        mensaje.setText(getIntent().getStringExtra("msg"));
        btn.setText(getIntent().getStringExtra("btn"));
        btn2.setText(getIntent().getStringExtra("btn2"));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfirmacionesActivity.this, RegistroActivity.class));
                // Finishing after startActivity takes the notice off the back stack once
                // registration is open.
                finish();
            }
        });
    }
}
