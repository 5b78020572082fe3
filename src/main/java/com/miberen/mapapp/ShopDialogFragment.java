/*
 * Lists in-app products in a grid inside a dialog fragment. onCreate obtains the
 * InAppBillingManager, and onCreateView inflates a ViewFlipper whose first child is shown while
 * retrying, second after inventory arrives and third for errors. onResume queries inventory when
 * online and shows an error otherwise. The inventory callback builds a ShopItemAdapter, and item
 * clicks go to the host activity if it implements ProductSelectListener, otherwise to the store's
 * not-implemented message. A reporter is installed on the store in onResume and removed in
 * onPause.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;
import java.util.Set;

public class ShopDialogFragment extends DialogFragment {

    /**
     * Set in onCreate from the "no_title" argument and read in onCreateDialog.
     */
    private boolean noTitle = false;

    /**
     * adapter is created only in the inventory callback. Before that the grid has no items, so
     * item clicks cannot reach a null adapter.
     */
    GridView gridView;
    ViewFlipper flipper;
    InAppBillingManager store;
    ShopItemAdapter adapter;

    private TextView stateText;

    /**
     * Saved in onCreateView so onResume can pass it to loadProducts.
     */
    private LayoutInflater inflater;

    /**
     * Any exception from the query is replaced by a fixed message. showError uses flipper, so this
     * must run after onCreateView.
     */
    private void loadProducts(LayoutInflater inflater) {
        try {
            queryProducts(inflater);
        } catch(Exception e) {
            showError("Can not query products. Please try again later");
        }

    }

    void queryProducts(LayoutInflater inflater) {
        // Only the sku strings of the skuFlags keys are sent to the store. With no keys, nothing
        // is queried and the flipper stays on its current child.
        Set<InAppBillingManager.SkuEntry> skus = store.skuFlags.keySet();
        if(skus == null || skus.size() == 0) {
            AppLog.logDebug("No skus to query!");
            return;
        }

        ArrayList<String> skuStrings = new ArrayList<>();
        for(InAppBillingManager.SkuEntry skuEntry : skus) {
            skuStrings.add(skuEntry.sku);
        }
        store.queryInventory(new InAppBillingManager.InventoryListener() {
            @Override
            public void onInventoryLoaded(ArrayList<InAppBillingManager.PurchaseItem> purchaseItems) {
                // The callback may arrive after the fragment has left its activity, so a missing
                // or finishing activity skips all UI work.
                Activity a = getActivity();
                if(a != null && !a.isFinishing()) {
                    // An empty result keeps any previous adapter but still flips to the grid
                    // child, where the empty view is shown.
                    if(purchaseItems != null && !purchaseItems.isEmpty()) {
                        adapter = new ShopItemAdapter(a, a.getLayoutInflater(), purchaseItems);
                        gridView.setAdapter(adapter);
                    }
                    flipper.setDisplayedChild(1);
                }
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        }, skuStrings);
    }

    /**
     * Messages from the store reporter are received here and ignored.
     */
    void onMessage(String message) {
    }

    /**
     * Needs flipper and stateText, which exist only after onCreateView.
     */
    void showError(String message) {
        flipper.setDisplayedChild(2);
        stateText.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("no_title")) {
                noTitle = args.getBoolean("no_title");
            }
        }
        // The returned object is cast, so anything other than an InAppBillingManager throws
        // ClassCastException. A null fails the fragment at creation.
        store = (InAppBillingManager) AppHelper.getMapApp(getActivity()).getTileSize(getActivity());
        if (store == null) {
            throw new IllegalStateException("No connection to store!");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (noTitle) {
            // requestFeature has to happen before the dialog window gets content, which is why it
            // is done here before the dialog is returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(R.string.shop);
        }

        View v = inflater.inflate(R.layout.shop_grid, container, false);
        flipper = (ViewFlipper) v.findViewById(R.id.viewflipper);
        stateText = (TextView) v.findViewById(R.id.tv_state);
        Button b = (Button) v.findViewById(R.id.bt_retry);
        // Retry flips back to the first child, then reloads with the inflater captured from
        // onCreateView.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setDisplayedChild(0);
                loadProducts(inflater);
            }
        });

        gridView = (GridView) v.findViewById(android.R.id.list);
        gridView.setEmptyView(v.findViewById(R.id.empty));

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Rows and columns fade in with a 0.2 delay factor each.
        GridLayoutAnimationController controller = new GridLayoutAnimationController(anim, 0.2f, 0.2f);
        gridView.setLayoutAnimation(controller);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                InAppBillingManager.PurchaseItem purchaseItem = adapter.getItem(i);
                FragmentActivity a = getActivity();
                // The host activity handles the selection only if it implements
                // ProductSelectListener.
                if (a instanceof ProductSelectListener) {
                    ProductSelectListener listener = (ProductSelectListener) a;
                    listener.onProductSelected(purchaseItem);
                } else {
                    store.showNotImplementedMessage(getActivity(), purchaseItem.details.getProductId());
                }
            }
        });


        if (store == null) {
            showError("No connection to store!");
        }

        return v;
    }

    @Override
    public void onPause() {
        // Clears the reporter so store messages stop while the fragment is paused.
        store.setReporter(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Online or not, the reporter is installed afterwards.
        if (AppHelper.isOnline(getActivity())) {
            loadProducts(inflater);
        } else {
            showError(getString(R.string.no_network_connection));
        }

        store.setReporter(new ServiceCheck.Reporter() {
            @Override
            void reportMessage(String msg) {
                onMessage(msg);
            }
        });
    }

    /**
     * The resource id -1 is never inflated, because getView inflates shop_item itself.
     */
    static class ShopItemAdapter extends ArrayAdapter<InAppBillingManager.PurchaseItem> {

        private final LayoutInflater layoutInflater;

        ShopItemAdapter(Context context, LayoutInflater inflater, ArrayList<InAppBillingManager.PurchaseItem> objects) {
            super(context, -1, objects);
            this.layoutInflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in the view's tag, so findViewById runs once
            // per inflated row.
            ItemViewHolder holder;
            View v = convertView;
            if (v == null) {
                v = layoutInflater.inflate(R.layout.shop_item, parent, false);
                holder = new ItemViewHolder();
                holder.iconView = (ImageView) v.findViewById(R.id.iv_icon);
                holder.labelView = (TextView) v.findViewById(R.id.tv_label);
                holder.checkView = (ImageView) v.findViewById(R.id.iv_check);
                holder.priceView = (TextView) v.findViewById(R.id.tv_price);
                holder.descView = (TextView) v.findViewById(R.id.tv_desc);
                holder.typeView = (TextView) v.findViewById(R.id.tv_type);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
                if (holder == null) {
                    holder = new ItemViewHolder();
                    v.setTag(holder);
                }
            }

            InAppBillingManager.PurchaseItem purchaseItem = getItem(position);
            if (purchaseItem != null) {
                SkuDetails details = purchaseItem.details;
                Purchase purchase = purchaseItem.purchase;
                // requestCode serves as the icon's drawable resource id, with -1 meaning no icon.
                // The image is cleared in that case so a recycled row shows no stale icon.
                if (purchaseItem.requestCode != -1) {
                    holder.iconView.setImageResource(purchaseItem.requestCode);
                } else {
                    holder.iconView.setImageDrawable(null);
                }

                String title = "";
                if (details != null)
                    title = details.getTitle();

                if (title != null) {
                    // The title is cut at the first '(', e.g. "Pro Pack (App)" becomes "Pro Pack
                    // ".
                    int idx = title.indexOf('(');
                    if (idx != -1) {
                        title = title.substring(0, idx);
                    }
                    holder.labelView.setText(title);
                }

                if (details != null && details.getDescription() != null) {
                    // The description is rendered as HTML.
                    holder.descView.setText(Html.fromHtml(details.getDescription()));
                }

                // A purchase counts as owned only when its purchase state is 0.
                boolean purchased = purchase != null && purchase.getPurchaseState() == 0;
                if (!purchased) {
                    if (details != null && details.getPrice() != null) {
                        holder.priceView.setText(details.getPrice());
                        holder.priceView.setVisibility(View.VISIBLE);
                        holder.checkView.setVisibility(View.GONE);
                    }
                } else {
                    holder.priceView.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.VISIBLE);

                    // For owned subscriptions the description is replaced by "Purchased on"
                    // followed by the formatted purchase time.
                    if (BillingUtils.isSubscription(details)) {
                        StringBuilder descSb = new StringBuilder();
                        descSb.append("Purchased on ");
                        descSb.append(BillingUtils.formatDate(purchase.getPurchaseTime()));

                        long expTime = BillingUtils.getExpiryTime(purchase);
                        if (expTime > 0) {
                        }

                        holder.descView.setText(descSb.toString());
                    }

                }

                // The type label is shown only for items not yet purchased.
                String typeStr = (purchased ? "" : BillingUtils.getPurchaseTypeLabel(getContext(), details));
                holder.typeView.setText(typeStr);
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    private static class ItemViewHolder {
        ImageView iconView;
        TextView labelView;
        ImageView checkView;
        TextView priceView;
        TextView descView;
        TextView typeView;
    }

    /**
     * Implemented by a host activity that wants product clicks. Otherwise the store shows a
     * not-implemented message.
     */
    interface ProductSelectListener {

        void onProductSelected(InAppBillingManager.PurchaseItem item);
    }

}
