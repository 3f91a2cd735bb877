package de.evrono.appjobber;

import androidx.appcompat.app.AppCompatActivity;

// TEMPORARY stub
public class NewPassRequestActivity extends AppCompatActivity {
}
