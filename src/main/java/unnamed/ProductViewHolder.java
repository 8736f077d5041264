/*
 * Caches the views of one product row, looked up once when the holder is built, and passes state
 * button clicks to a listener as an int taken from j().
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class ProductViewHolder extends RecyclerView.ViewHolder {

  /**
   * Implemented by the owner of the holders; it receives the int passed on by the state button's
   * click handler.
   */
  public interface OnStateClickListener {

    void onStateClick(int position);
  }

  public TextView titleView;
  public TextView priceView;
  public TextView descriptionView;
  public ImageView skuIconView;
  public Button stateButton;

  public ProductViewHolder(View view, final ProductViewHolder.OnStateClickListener listener) {
    super(view);
    this.titleView = (TextView)view.findViewById(ViewIds.title);
    this.priceView = (TextView)view.findViewById(ViewIds.price);
    this.descriptionView = (TextView)view.findViewById(ViewIds.description);
    this.skuIconView = (ImageView)view.findViewById(ViewIds.sku_icon);
    Button button = (Button) view.findViewById(ViewIds.state_button);
            this.stateButton = button;

    // The state button may be absent from the layout; if so, no click handler is attached and the
    // listener is never called.
    if(button != null) {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          listener.onStateClick(ProductViewHolder.this.j());
        }
      });
    }

  }
}
