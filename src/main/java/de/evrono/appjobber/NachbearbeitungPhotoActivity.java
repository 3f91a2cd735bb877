/*
 * Shows the photos attached to a set of photo subtasks in a two-column grid. The subtasks arrive
 * as a serialized list under the intent extra "subtasks". The adapter flattens that list: each
 * subtask with nonzero done points contributes one full-width header row with its HTML text,
 * followed by as many photo cells as it has done points, and subtasks with zero done points are
 * left out. Item count, view type, the photo for a position and the header task for a position are
 * each recomputed by walking the subtask list from the start, so all four depend on that same
 * block layout. Photos load through Glide from a URL rebuilt from the stored file path, and
 * tapping one opens ShowPhoto with that URL.
 */
package de.evrono.appjobber;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.subtask.photo.ShowPhoto;

import java.util.List;
import java.util.Vector;

public class NachbearbeitungPhotoActivity extends AppCompatActivity {

    private static final int VIEW_TYPE_PHOTO = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private MyAdapter mAdapter;
    /**
     * Starts as an empty list so the adapter shows nothing when the intent carries no extras;
     * onCreate replaces it with the deserialized list.
     */
    private List<PhotosSubTask> subtasks = new Vector<>();

    private static class MyViewHolder extends RecyclerView.ViewHolder {

        ProgressBar bar;
        ImageView imageView;
        TextView headerTextView;

        /**
         * A header holder only gets headerTextView, and a photo holder only gets bar and
         * imageView; the other fields stay null, so binding must branch on the same view type that
         * created the holder.
         */
        MyViewHolder(View itemView, int type) {
            super(itemView);
            if (type == VIEW_TYPE_HEADER) {
                headerTextView = itemView.findViewById(R.id.footer_text);
            } else {
                bar = itemView.findViewById(R.id.progressBar);
                imageView = itemView.findViewById(R.id.image);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nachbearbeitung_photo_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.response_foto_title);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        if (getIntent().getExtras() != null) {
            //noinspection unchecked
            subtasks = (List<PhotosSubTask>) getIntent().getExtras().getSerializable("subtasks");
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        mAdapter = new MyAdapter();
        recyclerView.setAdapter(mAdapter);
        GridLayoutManager lm = new GridLayoutManager(this, 2);
        // Headers take both columns of the two-span grid, so each subtask's photos start at the
        // left of a fresh row; a subtask with 3 photos, for example, fills one full row and half
        // of the next.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (mAdapter.getItemViewType(i) == VIEW_TYPE_HEADER) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(lm);
        // Passing true includes the outer edges, so the grid also gets a 5 dp margin along its
        // sides and top.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, true));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = viewType == VIEW_TYPE_HEADER ?
                    getLayoutInflater().inflate(R.layout.photo_subtask_footer, parent, false) :
                    getLayoutInflater().inflate(R.layout.nachbearbeitung_photo_list_item, parent, false);
            return new MyViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(final @NonNull MyViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_PHOTO) { // Photo Viewer
                final PictureDoc item = getItem(position);
                if (item != null) {
                    // the photo's URL was kept in a java.io.File, which leaves one slash of "://"
                    final String url = item.getFile().getPath().replaceFirst(":/", "://");
                    // The progress bar is shown before each load and hidden by both Glide
                    // callbacks. Returning false from them leaves Glide's default handling in
                    // place, so Glide still delivers the bitmap, or its failure handling, to the
                    // ImageView.
                    holder.bar.setVisibility(View.VISIBLE);
                    Glide.with(holder.itemView)
                            .asBitmap()
                            .load(url)
                            .fitCenter().listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            holder.bar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            holder.bar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                            .into(holder.imageView);
                    // The tap passes isurl as true, so ShowPhoto receives the rebuilt URL in the
                    // filepath extra.
                    holder.imageView.setOnClickListener(view -> {
                        Intent data = new Intent(NachbearbeitungPhotoActivity.this, ShowPhoto.class);
                        data.putExtra("de.evrono.appjobber.isurl", true);
                        data.putExtra("de.evrono.appjobber.filepath", url);
                        startActivity(data);
                    });
                }
            } else {// Header
                PhotosSubTask task = getTask(position);
                // The subtask text is rendered as HTML in the full-width header.
                holder.headerTextView.setText(Html.fromHtml(task.getText()));
            }
        }

        /**
         * Grows pcount to the end of each shown block plus one; the first block whose end reaches
         * pos holds the photo, and the index is pos minus that block's first photo position.
         * Example: subtasks with 2 and 3 done points give row 0 header, rows 1–2 photos, row 3
         * header, rows 4–6 photos; pos 4 passes the first block (pcount 3), then pcount 7 gives
         * run 4 − (7 − 3) = 0. Each subtask's picture list must hold at least its done-points
         * count.
         */
        private PictureDoc getItem(int pos) {
            int pcount = 0;
            for (int k = 0; k < subtasks.size(); k++) {
                if (subtasks.get(k).getDonePoints() != 0) {
                    pcount = pcount + subtasks.get(k).getDonePoints() + 1;
                    if (pos <= pcount) {
                        int run = pos - (pcount - subtasks.get(k).getDonePoints());
                        return subtasks.get(k).getPictureDocs().get(run);
                    }
                }
            }
            return null;
        }

        /**
         * Uses the same walk as getItem, but with a strict bound so a header position falls in its
         * own block. With the layout above, pos 0 gives the first subtask and pos 3 the second. If
         * no block matches, it returns the last subtask in the list.
         */
        private PhotosSubTask getTask(int pos) {
            int pcount = 0;
            for (int k = 0; k < subtasks.size(); k++) {
                if (subtasks.get(k).getDonePoints() != 0) {
                    pcount = pcount + subtasks.get(k).getDonePoints() + 1;
                    // pcount is the start of the next block, whose header belongs to the next subtask
                    if (pos < pcount) {
                        return subtasks.get(k);
                    }
                }
            }
            return subtasks.get(subtasks.size() - 1);
        }

        /**
         * Each subtask with nonzero done points counts one header plus its photos; done points of
         * 2 and 3 give 7 rows, and zero-point subtasks add nothing.
         */
        @Override
        public int getItemCount() {
            int pcount = 0;
            for (PhotosSubTask task : subtasks) {
                if (task.getDonePoints() != 0) {
                    pcount = pcount + task.getDonePoints() + 1;
                }
            }
            return pcount;
        }

        /**
         * Here pcount holds the start of the current block before it is advanced. A position equal
         * to it is that block's header, and a position below it is a photo of the previous block.
         * Photos of the last shown block pass every check and fall through to the final return.
         * With blocks starting at 0 and 3, position 3 is a header, position 1 is recognised as a
         * photo while checking the second block, and position 5 falls through.
         */
        @Override
        public int getItemViewType(int position) {
            int pcount = 0;
            for (PhotosSubTask task : subtasks) {
                if (task.getDonePoints() != 0) {
                    if (position == pcount) {
                        return VIEW_TYPE_HEADER;
                    } else if (position < pcount) {
                        return VIEW_TYPE_PHOTO;
                    }
                    pcount = pcount + task.getDonePoints() + 1;
                }
            }
            return VIEW_TYPE_PHOTO;
        }
    }

    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        GridSpacingItemDecoration(int spanCount, boolean includeEdge) {
            this.spanCount = spanCount;
            // The spacing is 5 dp rounded to whole pixels, for example 15 px at density 3.
            this.spacing = Math.round(5 * (getResources().getDisplayMetrics().density));
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex(); // item column
            // Rows come from the span lookup, so a full-width header counts as a row of its own.
            int row = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanGroupIndex(position, spanCount); // item row

            // Splits the spacing between neighbouring columns. With includeEdge, a spacing of 15
            // and two spans, integer division gives column 0 a left of 15 and a right of 7, and
            // column 1 a left of 8 and a right of 15, so the inner gap also totals 15. Only the
            // first row gets a top inset, and every row gets a bottom inset. Without includeEdge,
            // the outer sides get 0 and rows after the first get the top gap instead.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (row == 0) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (row > 0) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
