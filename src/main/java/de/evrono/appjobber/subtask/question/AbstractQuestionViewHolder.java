/*
 * Base for the recycler row holders of a question subtask, each filling its row from the subtask
 * and the row's adapter position.
 */
package de.evrono.appjobber.subtask.question;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.model.QuestionSubTask;

public abstract class AbstractQuestionViewHolder extends RecyclerView.ViewHolder {

    public AbstractQuestionViewHolder(View itemView) {
        super(itemView);
    }


    public abstract void configureView(QuestionSubTask subTask, int position);


}
