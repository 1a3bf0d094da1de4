/*
 * Shows a list of available taxi orders read from a content provider and lets the driver accept
 * one through a POST request. onResume registers a content observer and calls fillData, and every
 * observer change calls fillData again. fillData rebuilds the shared availableOrders list in place
 * and then either creates ClientsAdapter with its row-click handler or tells the existing adapter
 * to redraw. For each row, ClientsAdapter adds a tariff looked up in the local ObjectBox store and
 * a distance from the last location saved in preferences. Accepting an order puts its id in the
 * field str_order_id and runs AcceptAdditionalOrderAsyncT. Its onPostExecute shows the server's
 * answer and, on success, stores the returned tariff through storeTariff.
 */
package kg.onlinetaxi.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.Query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailableOrdersFragment extends Fragment{
    public static final String TAG = "listfragment";
    /**
     * Created lazily by showProgressDialog and then reused for every accept request.
     */
    ProgressDialog pDialog;
    private ListView listClients;
    /**
     * ClientsAdapter is given this same list object, so fillData clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old rows.
     */
    private ArrayList<AvailableOrder> availableOrders = new ArrayList<>();
    private ClientsAdapter adapter;
    /**
     * Starts without a handler. onResume replaces it with one made on the main thread, so
     * onChange, and through it fillData, runs on the UI thread.
     */
    private MyObserver myObserver = new MyObserver(null);
    private SharedPreferences appPrefs, lastLocationPrefs;

    /**
     * Stays null until preferences hold a saved latitude; while it is null, no row shows a
     * distance.
     */
    private Location usersLastLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        appPrefs = getActivity().getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE);
        lastLocationPrefs = getActivity().getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);

        listClients = view.findViewById(R.id.clientList_item);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so fillData is not triggered by provider
        // changes while the fragment is paused.
        getActivity().getContentResolver().unregisterContentObserver(myObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        myObserver = new MyObserver(new Handler());
        // Passing true to registerContentObserver also reports changes to URIs below /students,
        // not only to this exact URI.
        Uri uri = Uri.parse("content://" + "kg.onlinetaxi.alfakyzylkyia.db.StudentsProvider"
                + "/students");
        getActivity().getContentResolver().registerContentObserver(uri, true, myObserver);
        // Reloads on every resume, so rows changed while the fragment was paused appear at once.
        fillData();
    }

    /**
     * Called from onResume and from each observer change. If no latitude is saved,
     * usersLastLocation keeps whatever value it had before, possibly null.
     */
    public void fillData() {
        availableOrders.clear();
        // Only the latitude key decides whether a location is rebuilt; any other key that is
        // missing falls back to 0, and the provider name falls back to "dummy".
        if(lastLocationPrefs.contains("lastLocation_lat")) {
            Location mylocation = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            mylocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0f));
            mylocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0f));
            mylocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0f));
            mylocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0f));
            mylocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0f));
            mylocation.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));

            usersLastLocation = mylocation;
        }

        // Passes no projection, selection or sort order, so every row and column comes back in the
        // provider's default order.
        Cursor cursor =  getActivity().getContentResolver().query(StudentsProvider.CONTENT_URI, null, null,
                null, null);
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop adds nothing and
        // the list ends up empty.
        cursor.moveToFirst();
        try {
            while (cursor.isAfterLast() == false) {
                // Columns are looked up by name for each row; the order of the arguments must
                // match the AvailableOrder constructor.
                availableOrders.add(new AvailableOrder(cursor.getString(cursor.getColumnIndex("order_id")),
                        cursor.getString(cursor.getColumnIndex("telephone")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("longitude")),
                        cursor.getString(cursor.getColumnIndex("latitude")),
                        cursor.getString(cursor.getColumnIndex("user_type")),
                        cursor.getString(cursor.getColumnIndex("client_id")),
                        cursor.getString(cursor.getColumnIndex("tariff_id")),
                        cursor.getString(cursor.getColumnIndex("ROUTE")),
                        cursor.getString(cursor.getColumnIndex("FIXED_PRICE"))
                ));

                cursor.moveToNext();
            }
        } finally {
            // Runs even if a column lookup throws partway through, so the cursor is closed in
            // every case.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Only the first fill creates the adapter and the click listener. Later fills just notify,
        // because the adapter already holds the refilled list.
        if(adapter == null)
        {
            adapter = new ClientsAdapter(getActivity().getApplicationContext(), availableOrders);
            listClients.setAdapter(adapter);
            listClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // If the preference was never written, the default of true allows accepting;
                    // when it is false, tapping a row does nothing.
                    if(appPrefs.getBoolean("additional_order_acceptable", true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Принять заказ?");
                        builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The observer can refill the list while the dialog is open, so
                                // the position captured at tap time is checked against the current
                                // count before it is used as an index.
                                if (adapter.getCount()!=0){
                                    if(adapter.getCount()>position) {
                                        AvailableOrder availableOrder = availableOrders.get(position);
                                        // Hands the id to the task through the shared field that
                                        // doInBackground reads, so it must be set before execute
                                        // is called.
                                        str_order_id = availableOrder.getOrder_id();
                                        // Send the accept request for the selected order
                                        new AcceptAdditionalOrderAsyncT().execute();
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton("Назад", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the local copy of a tariff with the server's copy. It queries by siteId, removes
     * the first match, builds a new Tariff from the JSON and puts it. A field that is null or
     * missing falls back to a Constants default for the first three prices and to 0 for the
     * others. It returns the new tariff, or null when "id" or "title" cannot be read or the put
     * raises UniqueViolationException.
     */
    private Tariff storeTariff(JSONObject res_tariff){
        BoxStore boxStore = ((MyApp)getActivity().getApplication()).boxStore;
        Box<Tariff> tariffBox = boxStore.boxFor(Tariff.class);
        try {
            Query<Tariff> query = tariffBox.query()
                    .equal(Tariff_.siteId, res_tariff.getInt("id"))
                    .build();
            List<Tariff> tariffList = query.find();
            // Only the first match is removed; any further rows with the same siteId stay in the
            // box.
            if(tariffList.size()>0){
                tariffBox.remove(tariffList.get(0));
            }

            // JSONObject.isNull is true for both a JSON null and an absent key. For example,
            // {"id":5,"title":"A"} stores initial_price as Constants.INITIAL_PRICE and free_km as
            // 0.
            Tariff tariff = new Tariff(res_tariff.getInt("id"),
                    res_tariff.getString("title"),
                    !res_tariff.isNull("initial_price")?res_tariff.getDouble("initial_price"):Constants.INITIAL_PRICE,
                    !res_tariff.isNull("per_km_price")?res_tariff.getDouble("per_km_price"):Constants.FOR_KM,
                    !res_tariff.isNull("wait_min_price")?res_tariff.getDouble("wait_min_price"):Constants.WAIT_PRICE,
                    !res_tariff.isNull("per_min_price")?res_tariff.getDouble("per_min_price"):0,
                    !res_tariff.isNull("allowance")?res_tariff.getDouble("allowance"):0,
                    !res_tariff.isNull("free_km")?res_tariff.getDouble("free_km"):0);
            tariffBox.put(tariff);
            return tariff;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UniqueViolationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Binds each AvailableOrder to an it_available_order row. While binding, it reads the
     * fragment's usersLastLocation and queries ObjectBox for the row's tariff.
     */
    private class ClientsAdapter extends BaseAdapter {

        public class ViewHolder {
            public TextView address;
            public TextView order_id;
            public TextView tariffText;
            public TextView unit;
            public TextView recommend_text;
            public LinearLayout selection_id;
        }

        Context context;
        ArrayList<AvailableOrder> result;
        /**
         * Reassigned on every getView call, so it holds only the order bound most recently and is
         * meaningful only inside that call.
         */
        AvailableOrder availableOrder = null;

        public ClientsAdapter(Context context, ArrayList<AvailableOrder> objects) {
            this.context = context;
            this.result = objects;
        }

        @Override
        public int getCount() {
            return result.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the order; the fragment's click handler reads
            // availableOrders directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;
            // Inflates and finds the child views only for a new row; a recycled row brings back
            // its ViewHolder through the view tag.
            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.it_available_order, parent, false);
                holder = new ViewHolder();
                holder.address = row.findViewById(R.id.address);
                holder.tariffText = row.findViewById(R.id.tariff_info_text);
                holder.unit = row.findViewById(R.id.unit);
                holder.order_id = row.findViewById(R.id.order_id);
                holder.selection_id = row.findViewById(R.id.selection_id);
                holder.recommend_text = row.findViewById(R.id.recommend_text);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            availableOrder = result.get(position);

            // An empty tariff_id leaves 0, which skips the tariff lookup. A non-numeric value
            // makes Integer.valueOf throw. A recycled row is cleared first, so an order without a
            // stored tariff shows none rather than the previous order's.
            holder.tariffText.setText("");
            int tariff_id = 0;
            if(!"".equals(availableOrder.getTariff_id())) {
                tariff_id = Integer.valueOf(availableOrder.getTariff_id());
            }

            // Runs an ObjectBox query for each bound row on the UI thread. The prices are cast to
            // int, so a title "A" with 50.9 and 12.5 shows "A 50 / 12".
            if(tariff_id != 0 ) {
                BoxStore boxStore = ((MyApp) getActivity().getApplication()).boxStore;
                Box<Tariff> tariffBox = boxStore.boxFor(Tariff.class);
                Query<Tariff> query = tariffBox.query()
                        .equal(Tariff_.siteId, tariff_id)
                        .build();
                List<Tariff> list = query.find();
                if(list.size()>0){
                    Tariff tariff = list.get(0);
                    holder.tariffText.setText(tariff.title + " " + (int)tariff.initial_price + " / " + (int)tariff.per_km_price);
                }
            }

            String lat = availableOrder.getLatitude();
            String lng = availableOrder.getLongitude();
            Log.e(MyApp.LOG_TAG, "lat:" + lat + ", lon:" + lng);
            String distance = "";
            try {
                // "-1" in either coordinate means the order has no position. A coordinate that
                // cannot be parsed throws, is caught below, and leaves distance empty.
                if(!lat.equals("-1") && !lng.equals("-1") && usersLastLocation != null) {

                    LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    double myLat = usersLastLocation.getLatitude();
                    double myLng = usersLastLocation.getLongitude();
                    Log.e(MyApp.LOG_TAG, "myLat:" + myLat + ", myLon:" + myLng);
                    float[] results = new float[1];
                    // distanceBetween writes metres into results[0]; dividing by 1000 gives
                    // kilometres, so 2345 m becomes 2.345 before HF.round is applied with 2.
                    Location.distanceBetween(myLat, myLng,
                            latLng.latitude, latLng.longitude,
                            results);
                    distance = String.valueOf(HF.round(results[0]/1000.0, 2));
                    Log.e(MyApp.LOG_TAG, "dist:" + distance);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Plain style is restored on every bind because rows are recycled; without this, a row
            // that once showed a distance would keep the bold orange 22sp text.
            holder.unit.setTextColor(Color.WHITE);
            holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.unit.setTypeface(null, Typeface.NORMAL);
            if(!distance.equals("")) {
                holder.unit.setTypeface(null, Typeface.BOLD);
                holder.unit.setText(distance + " " + getString(R.string.km));
                holder.unit.setTextColor(0xFFFFA600);
                holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            } else {
                holder.unit.setText("От оператора");
            }

            // Only user_type "1" shows the offer button. INVISIBLE hides it but keeps its space in
            // the layout.
            if(availableOrder.getUser_type().equals("1")){
                holder.selection_id.setVisibility(View.VISIBLE);
            } else {
                holder.selection_id.setVisibility(View.INVISIBLE);
            }

            // Recommended orders get the green background and a non-clickable button; all other
            // orders get the orange one.
            if(availableOrder.getRecommended().equals("1")){
                holder.recommend_text.setText("Предложено");
                holder.selection_id.setBackgroundResource(R.drawable.green_button);
                holder.selection_id.setClickable(false);
            } else {
                holder.recommend_text.setText("Предложить");
                holder.selection_id.setBackgroundResource(R.drawable.btn_bg_orange);
                holder.selection_id.setClickable(true);
            }

            holder.address.setText(availableOrder.getAddress());
            holder.order_id.setText(availableOrder.getOrder_id());

            // Tapping an enabled button blinks it and shows the "status not free" dialog. It sends
            // no request.
            holder.selection_id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.blinking_1sec_anim);
                    holder.selection_id.startAnimation(myAnim);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Вы не можете предложить свою услугу,так как ваш статус данный момент не свободен");
                    builder.setPositiveButton("Ок", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // setOnClickListener makes the view clickable again, so an offered order's button is
            // disabled once more after it.
            holder.selection_id.setClickable(!availableOrder.getRecommended().equals("1"));
            return row;
        }
    }

    /**
     * Written by the row-click handler on the UI thread just before the task starts, and read by
     * doInBackground on a background thread.
     */
    String str_order_id;

    /**
     * onPreExecute shows the progress dialog. doInBackground posts {"order":{"order_id":...}} with
     * the saved auth token and returns the response text. onPostExecute parses that text and
     * reports the result.
     */
    private class AcceptAdditionalOrderAsyncT extends AsyncTask<Void, Void, String> {
        // Taken on the main thread when the task is made: the fragment may be detached before
        // doInBackground runs, and getActivity() would then return null there.
        private final Context appContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Once the fragment is detached, getActivity() would return null, so no dialog or
            // toast is shown.
            if (!isAdded()) {
                return;
            }
            try {
                // Dismiss the progress dialog
                dismissProgressDialog();
                // An empty result, as returned after a 401 or 403 or a failed request, makes the
                // JSONObject constructor throw, which leads to the generic error toast.
                JSONObject json = new JSONObject(result);
                boolean success = json.getBoolean("success");
                JSONObject res_tariff = null;
                // The tariff is optional; isNull also covers a missing key.
                if (!json.isNull("tariff")) {
                    res_tariff = json.getJSONObject("tariff");
                }

                if(success){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Вы приняли заказ");
                    builder.setMessage("Заказ начнется сразу же как вы окончите текущий заказ.");
                    builder.setPositiveButton("Закрыть", null);
                    AlertDialog alert = builder.create();
                    alert.show();

                    // The tariff is stored only when the accept succeeded and the response carried
                    // one.
                    if(res_tariff != null){
                        storeTariff(res_tariff);
                    }
                } else {
                    // On failure the server's "data" text is shown; if that key is missing,
                    // getString throws and the catch shows the generic toast instead.
                    String data = json.getString("data");
                    Toast.makeText(getActivity().getApplicationContext(), data, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getActivity().getApplicationContext(), "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder total = new StringBuilder();
            // The stored token is sent as the raw Authorization header value; if none is stored,
            // an empty string is sent.
            SharedPreferences authPrefs = appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
            String value = authPrefs.getString("auth_token", "");

            try {
                URL url = new URL(ApiUrl.ORDER_ADDITIONAL_ACCEPT_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-agent", System.getProperty("http.agent"));
                conn.setRequestProperty("Authorization", value);

                JSONObject jsonOrderParam = new JSONObject();
                jsonOrderParam.put("order_id", str_order_id);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("order", jsonOrderParam);
                Log.d("LOG", jsonParam.toString());

                // getOutputStream opens the connection itself, so the later connect call has no
                // further effect; the body is fully written before the status is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int responseCode = conn.getResponseCode();
                Log.d("rcode", String.valueOf(responseCode));

                // Lines are joined without separators, which does not matter for a JSON body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));

                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    r.close();
                }else if(responseCode==HttpURLConnection.HTTP_UNAUTHORIZED ||
                        responseCode==HttpURLConnection.HTTP_FORBIDDEN){

                    // Session problems are reported by broadcast rather than a toast, and the
                    // empty return then fails JSON parsing in onPostExecute.
                    appContext.sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else {
                    // Other status codes read the error stream, so a JSON error body from the
                    // server still reaches onPostExecute and its "success" flag.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        total.append(line);
                    }
                    reader.close();
                }
                Log.d("Result ", total.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }
            return total.toString();
        }
    }

    /**
     * The dialog is not cancelable, so the back key cannot dismiss it; only dismissProgressDialog
     * does.
     */
    protected void showProgressDialog() {
        if(pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Выполняется операция. Подождите...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    protected void dismissProgressDialog() {
        // The checks let this be called when no dialog was ever created or it is already hidden.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Both onChange variants end in fillData, so any change notification for the watched URI
     * rebuilds the list.
     */
    private class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards the older one-argument callback to the two-argument one, so both paths
            // refresh the list.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("Observer2", "OnChange ishtedi");
            fillData();
        }
    }
}
