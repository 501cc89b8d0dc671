/*
 * Shows the current user's notes over time as a line graph. onCreate asks the progression web
 * service for the user's rows through the shared HTTP client. The response handler turns each
 * complete row into a point of timestamp and note, and records the first and last timestamps it
 * plots. implementGraph then builds a scrollable, zoomable chart over that time span and adds it
 * to the layout's frame. Failures, missing data and malformed JSON show the handler's error
 * dialog.
 */
package com.elletor.ikido;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Progression extends SherlockActivity {

	private Context context;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.activity_progression);

		// The same client instance is used in cancelRequests below, so cancelling stops the
		// requests this activity started on it.
		final AsyncHttpClient httpClient = IKidoClient.getInstance();

		RequestParams params = new RequestParams();
		params.put("id_user", Integer.toString(User.getInstance().getId()));

		httpClient.get(Webservices.PROGRESSION_URL, params, new ProgressJsonHttpResponseHandler(context) {
			@Override
			protected void cancelRequests() {
				super.cancelRequests();
				// The second argument asks the client to interrupt requests that are already
				// running, not only queued ones.
				httpClient.cancelRequests(context, true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {

					// Rows are parsed only when the array is present and the user has not
					// cancelled; otherwise the error dialog is shown.
					if (!response.isNull("tab_get_progression") && !cancelled) {

						JSONArray array = response.getJSONArray("tab_get_progression");

						final ArrayList<GraphView.GraphViewData> datas = new ArrayList<GraphView.GraphViewData>();

						long begin = 0, end = 0;

						for (int i = 0; i < array.length(); i++) {
							JSONObject infos = array.getJSONObject(i);

							// A row missing date, grade or note shows the error dialog and is
							// skipped: it adds no point to datas.
							if (infos.isNull("date") || infos.isNull("grade") || infos.isNull("note")) {
								showErrorDialog();
								continue;
							}

							// Dates are parsed in the device's default time zone.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

							Date d = null;
							try {
								d = format.parse(infos.getString("date"));
							} catch (final ParseException e) {
								e.printStackTrace();
							}

							// The viewport runs from the first drawn row's date to the last row's,
							// so it assumes the rows arrive in ascending date order.
							if (datas.isEmpty())
								begin = d.getTime();

							end = d.getTime();
							// The x value is the date in epoch milliseconds and the y value is the
							// note; for example, a row "2013-05-02 14:30:00" with note 7.5 becomes
							// the point (that instant's millis, 7.5).
							datas.add(new GraphView.GraphViewData(d.getTime(), infos.getDouble("note")));

							// This runs inside the loop, so the dialog is dismissed here only once
							// at least one complete row has been plotted.
							if (progressDialog != null)
								progressDialog.dismiss();
						}

						// With no complete rows, begin and end stay 0 and the graph receives an
						// empty series.
						implementGraph(datas.toArray(new GraphView.GraphViewData[datas.size()]), begin, end);

					} else {
						showErrorDialog();
					}

				} catch (JSONException e) {
					showErrorDialog();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showErrorDialog();
			}
		});
	}

	private void implementGraph(final GraphView.GraphViewData[] datas, long beginTimestamp, long endTimestamp) {

		GraphViewSeries series = new GraphViewSeries(datas);

		final GraphView graphView = new LineGraphView(this, "Statistiques iKido") {
			@Override
			protected String formatLabel(double value, boolean isValueX) {
				// X values are the epoch milliseconds set in onSuccess, turned back into a Date
				// and shown on two lines: day/month/year, then hour:minute.
				if (isValueX) {// transform number to date
					DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy\nHH:mm");

					Date date = new Date((long) value);
					return outputFormat.format(date);
				} else
					return super.formatLabel(value, isValueX);
			}
		};

		graphView.getGraphViewStyle().setGridColor(Color.GRAY);
		graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.WHITE);
		graphView.getGraphViewStyle().setVerticalLabelsColor(Color.WHITE);

		graphView.setScrollable(true);
		graphView.setScalable(true);
		// The arguments are max then min, so the y axis stays fixed from 0 to 10 whatever the
		// notes are.
		graphView.setManualYAxisBounds(10, 0);

		// The viewport takes a start and a width, so it spans exactly the plotted dates; points
		// three days apart give a width of three days in milliseconds.
		graphView.setViewPort(beginTimestamp, endTimestamp - beginTimestamp);

		graphView.addSeries(series);

		// The layout activity_progression must contain frameGraph as a FrameLayout, or this cast
		// fails.
		FrameLayout layout = (FrameLayout) findViewById(R.id.frameGraph);
		layout.addView(graphView);
	}
}
