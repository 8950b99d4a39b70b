/*
 * Binds a list of ConvertProcess results to rows of fmc_item_result. Each row shows the output
 * file's name and a status text chosen from the status, and Open and Share buttons only for
 * SUCCESS. Clicks go to an optional OnResultActionListener that is read at click time, so setting
 * it after rows are bound still takes effect. The constructor keeps the caller's list reference,
 * so changes to that list need a notify call.
 */
package media.converter.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import media.converter.base.R;
import media.converter.base.model.ConvertProcess;
import media.converter.base.util.ViewClickListener;

/**
 * One row a conversion result: the output file's name and its status, and for a successful
 * result Open and Share buttons that call the listener.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultHolder> {

    /**
     * The host gets the ConvertProcess of the row whose button was pressed.
     */
    public interface OnResultActionListener {
        void onShare(ConvertProcess result);

        void onOpen(ConvertProcess result);
    }

    private final List<ConvertProcess> results;
    private OnResultActionListener onResultActionListener;

    public ResultsAdapter(List<ConvertProcess> results) {
        this.results = results;
    }

    public void setOnResultActionListener(OnResultActionListener onResultActionListener) {
        this.onResultActionListener = onResultActionListener;
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fmc_item_result, parent, false));
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        final ConvertProcess result = results.get(position);
        // A null or empty outputPath, as for a failed conversion, shows an empty name, because new
        // File(null) would throw.
        holder.name.setText(TextUtils.isEmpty(result.outputPath) ? "" : new File(result.outputPath).getName());
        if (result.status == ConvertProcess.Status.SUCCESS) {
            holder.status.setText(R.string.fmc_single_process_result_process_completed);
        } else if (result.status == ConvertProcess.Status.CANCEL) {
            holder.status.setText(R.string.fmc_single_process_result_process_canceled);
        } else {
            holder.status.setText(R.string.fmc_single_process_result_process_failed);
        }
        // GONE rather than INVISIBLE, so rows that are not successful do not keep room for the
        // buttons.
        int optionsVisibility = result.status == ConvertProcess.Status.SUCCESS ? View.VISIBLE : View.GONE;
        holder.open.setVisibility(optionsVisibility);
        holder.share.setVisibility(optionsVisibility);
        // Listeners are set again on every bind because a recycled holder still carries the
        // listeners of the result it showed before. The final result variable ties each click to
        // this row's value.
        holder.open.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // With no listener set, a click does nothing.
                if (onResultActionListener != null) {
                    onResultActionListener.onOpen(result);
                }
            }
        });
        holder.share.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (onResultActionListener != null) {
                    onResultActionListener.onShare(result);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Finds the four views once per inflated row, so binding does not search the view tree again.
     */
    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final View open;
        final View share;

        ResultHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.result_name);
            status = itemView.findViewById(R.id.result_status);
            open = itemView.findViewById(R.id.result_btn_open);
            share = itemView.findViewById(R.id.result_btn_share);
        }
    }
}
