/*
 * Holder for a question row whose configureView leaves the inflated row exactly as its layout
 * built it.
 */
package de.evrono.appjobber.subtask.question;

import android.view.View;

import de.evrono.appjobber.model.QuestionSubTask;

public class FloatViewHolder extends AbstractQuestionViewHolder {
    public FloatViewHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public void configureView(final QuestionSubTask subTask, final int position) {
    }

}
