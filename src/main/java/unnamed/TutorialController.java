/*
 * Shows a three-page tips dialog. page indexes three parallel arrays of title, HTML info text and
 * image resources, and the back and next buttons step through them.
 */
package unnamed;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

public class TutorialController {
	/**
	 * Index into the resource arrays, from 0 to titleRes.length-1. show does not reset it, so the
	 * dialog opens on whichever page was last shown.
	 */
	public int page;
	public final int[] titleRes = { R.string.tut0,R.string.tut1,R.string.tut2};
	public final int[] infoRes = { R.string.tut0_inf,R.string.tut1_inf,R.string.tut2_inf};
	public final int[] imageRes = { 0,0,0};
	
	
	private void bindPage(final MiSherlockFragmentActivity parent, View view) {
		final TextView tv = (TextView) view.findViewById(R.id.tv_title);
		final TextView ti = (TextView) view.findViewById(R.id.tv_info);
		final ImageView iv = (ImageView) view.findViewById(R.id.im_content);
		final Button bs = (Button) view.findViewById(R.id.but_av);
		// Only the content is filled here; button visibility is changed only by the click
		// handlers.
		tv.setText(titleRes[page]);
		// The info text is parsed as HTML, and the movement method makes its links clickable.
		ti.setText(Html.fromHtml(parent.getString(infoRes[page])));
		ti.setMovementMethod(LinkMovementHelper.getInstance());
		iv.setImageResource(imageRes[page]);
		Button bt = (Button) view.findViewById(R.id.but_re);
		// Back moves one page down, hides itself on page 0 and always shows next.
		bt.setOnClickListener(v -> {
			page--;
			tv.setText(titleRes[page]);
			ti.setText(Html.fromHtml(parent.getString(infoRes[page])));
			ti.setMovementMethod(LinkMovementHelper.getInstance());
			iv.setImageResource(imageRes[page]);
			if (page==0) {
				bt.setVisibility(View.GONE);
			}
			bs.setVisibility(View.VISIBLE);

		});
		// Next moves one page up, hides itself on the last page (index 2 for three titles) and
		// always shows back.
		bs.setOnClickListener(v -> {
			page++;
			tv.setText(titleRes[page]);
			ti.setText(Html.fromHtml(parent.getString(infoRes[page])));
			ti.setMovementMethod(LinkMovementHelper.getInstance());
			iv.setImageResource(imageRes[page]);
			if (page==titleRes.length-1) {
				bs.setVisibility(View.GONE);
			}
			bt.setVisibility(View.VISIBLE);

		});
	}


	public void show(MiSherlockFragmentActivity padre){
		LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.tips,true,true,false);
		// The page is bound only once the dialog's layout has been inflated.
		dialog.setContentInflatedListener(view -> bindPage(padre,view));
		dialog.requestWithFlag(padre.getSupportFragmentManager().beginTransaction(),"creator",true);

	}
}
