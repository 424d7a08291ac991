package com.talmetro.schoolbook.ui.bookshelf.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talmetro.schoolbook.MainActivity;
import com.talmetro.schoolbook.R;
import com.talmetro.schoolbook.bookshelf.BookListBuilder;

/**
 * Tab 1: the downloaded books. refreshBookList also hides MainActivity's progress layout.
 */
public class CategoriesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        MainActivity.fragmentViews.put("BookmarksFragment", view);
        new BookListBuilder(getActivity()).refreshBookList(view, MainActivity.bookmarks);
        return view;
    }

    // Books downloaded since the last build appear once this tab is shown again.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) getActivity().sendBroadcast(new Intent("refreshCurrentTab"));
    }
}
