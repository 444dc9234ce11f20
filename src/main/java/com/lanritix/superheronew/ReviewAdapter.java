/*
 * Binds review text and author name into rows inflated from review_item. The list shown is the
 * caller's own list, so updateReviews also grows it for the caller.
 */
package com.lanritix.superheronew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// Lists reviews with their authors; pages loaded later are appended
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.Holder> {
    /**
     * Looks the two TextViews up once per row view, not on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;

        Holder(View view) {
            super(view);
            author = view.findViewById(R.id.review_author);
            text = view.findViewById(R.id.review_text);
        }
    }

    private final List<Review> reviews;
    private final LayoutInflater inflater;

    public ReviewAdapter(List<Review> reviews, Context context) {
        this.reviews = reviews;
        inflater = LayoutInflater.from(context);
    }

    public void updateReviews(List<Review> more) {
        int start = reviews.size();
        // Appending and announcing only the new range keeps existing rows in place; with 4 shown
        // and 2 more, rows 4 and 5 are inserted.
        reviews.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(inflater.inflate(R.layout.review_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Review review = reviews.get(position);
        holder.author.setText(review.authorName);
        holder.text.setText(review.text);
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }
}
