/*
 * Lists the .mp4 files of the recording folder and opens MyVideoPlayer on a tapped one. onCreate
 * fills and sorts names once and hands that same list to MyDataAdapter, so an adapter position is
 * also an index into names. onItemClick joins that name to recordPath, which ends with a
 * separator, and passes the full path in the intent.
 */
package com.telvatix.hs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telvatix.hs.R;
import com.telvatix.hs.madpeter.MyDataAdapter;
import com.telvatix.hs.utils.FileManageSys;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists the recorded .mp4 files; a tapped one plays in MyVideoPlayer. */
public class FileActivity extends AppCompatActivity implements MyDataAdapter.OnItemClickListener {
    private String recordPath;
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        // The folder that ControlActivity.record() writes to.
        recordPath = FileManageSys.get_save_path(this, false);
        // File.list gives null for a missing or unreadable folder, and the list then stays empty.
        String[] files = new File(recordPath).list();
        if (files != null) {
            for (String name : files) {
                if (name.endsWith(".mp4")) {
                    names.add(name);
                }
            }
        }
        // Name order fixes the rows, and the adapter shares this list.
        Collections.sort(names);
        MyDataAdapter adapter = new MyDataAdapter(this, names);
        adapter.setOnItemClickListener(this);
        RecyclerView list = findViewById(R.id.fileRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(MyDataAdapter adapter, int position) {
        Intent intent = new Intent(this, MyVideoPlayer.class);
        intent.putExtra(MyVideoPlayer.VIDEO_URL, recordPath + names.get(position));
        startActivity(intent);
    }
}
