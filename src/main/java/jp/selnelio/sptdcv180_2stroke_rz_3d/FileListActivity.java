/*
 * Lists the .csv entries of the SP_TDC folder on external storage, each with its last-modified
 * time, and returns the entry the user taps to the screen that started it. onCreate sets a
 * cancelled result first. SetFileList then fills two parallel arrays of names and times, which the
 * inner adapter shows row by row. A tap reads the name at the same position, puts it in the
 * "FileName" extra with RESULT_OK and closes, so the caller gets the name without its ".csv"
 * ending.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

//****************************************************************/
// 保存データ
//*****************************************************************/
public class FileListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private ListView mList00;
    private String FolderName;
    private File[]  FileList;
    /**
     * FileName and TimeStamp are parallel arrays in FileList order, one slot per list row; both
     * stay null when the folder cannot be listed.
     */
    private String[] FileName;
    private String[] TimeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面の設定
        setContentView(R.layout.activity_filelist);

        // Until a row is tapped, a Back press or any other close reports RESULT_CANCELED, which
        // the calling screens ignore because they act only on RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // GUI準備
        mList00 = findViewById(R.id.list_file);
        mList00.setOnItemClickListener(this);

        // ファイル一覧準備
        SetFileList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The row position equals the array index because the adapter was built from FileName in
        // the same order.
        String selectfile = FileName[position];
        intent.putExtra("FileName",selectfile);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void SetFileList()
    {
        // Short date and time in the device locale, used as the second text of each row.
        DateFormat datef = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // ファイルディレクトリとタイムスタンプ設定
        File f = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        FolderName = f.getPath();
        // ファイル一覧読み込み
        // Only settings files are listed, because the load and save screens add ".csv" to the
        // name picked here.
        FileList = new File(FolderName).listFiles((dir, name) -> name.endsWith(".csv"));
        // listFiles gives null when the folder does not exist or cannot be read; the list is then
        // left without an adapter, so it shows no rows and no tap can reach onItemClick.
        if(FileList == null) return;
        FileName = new String[FileList.length];
        TimeStamp = new String[FileList.length];
        // ファイル日付、時間取得
        int count = 0;
        String fname = "";
        String fdate = "";
        for(File file : FileList) {
            // ファイル名取得
            if (file.isFile()) {
                // ファイル名
                fname = file.getName();
                // Cuts at the first ".csv", so "track1.csv" becomes "track1"; the load and save
                // screens add the ending back.
                int i = fname.indexOf(".csv");
                if (i >= 0) {
                    fname = fname.substring(0, i);
                }
                // ファイルタイムスタンプ
                fdate = datef.format(new Date(file.lastModified()));
            } else {
                // A folder that passes the filter is shown with a trailing "/" and no timestamp,
                // and selecting one returns that name as is.
                fname = file.getName()+"/";
                fdate = "";
            }
            // count advances once per entry, so every slot of both arrays is filled, in FileList
            // order.
            FileName[count] = fname;
            TimeStamp[count] = fdate;
            count++;
        }
        // アダプタ設定
        BaseAdapter adapter =
                new FileListAdapter(
                        this.getApplicationContext(),
                        R.layout.filelist_item,
                        FileName,
                        TimeStamp
                );
        // リスト設定
        mList00.setAdapter(adapter);
    }

    // 日付・ファイル名表示
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater infLater;
        private int layoutID;
        private String[] FileName;
        private String[] TimeStamp;

        /**
         * Keeps the arrays by reference; getCount follows FileName's length, so TimeStamp must be
         * at least as long.
         */
        public FileListAdapter(Context context, int itemLayoutId, String[] filename, String[] timestamp) {
            this.infLater = LayoutInflater.from(context);
            this.layoutID = itemLayoutId;
            this.FileName = filename;
            this.TimeStamp = timestamp;
        }

        @Override
        public int getCount() {
            return this.FileName.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row data; the click handler reads
            // FileName directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list has none to reuse, and its two TextViews are
            // cached in the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = this.infLater.inflate(this.layoutID, null);

                holder = new ViewHolder();
                holder.mText00 = convertView.findViewById(R.id.text00);
                holder.mText01 = convertView.findViewById(R.id.text01);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // text00 shows the name and text01 the timestamp, which is empty for folders.
            holder.mText00.setText(this.FileName[position]);
            holder.mText01.setText(this.TimeStamp[position]);
            return convertView;
        }

        private class ViewHolder {
            private TextView mText00;
            private TextView mText01;
        }
    }
}
