package de.evrono.appjobber.subtask.photo;

import androidx.appcompat.app.AppCompatActivity;

// TEMPORARY stub
public class PhotoSubTaskAttributeActivity extends AppCompatActivity {
}
