package com.talmetro.schoolbook.ui.bookshelf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talmetro.schoolbook.MainActivity;
import com.talmetro.schoolbook.R;
import com.talmetro.schoolbook.bookshelf.BookListBuilder;
import com.talmetro.schoolbook.s.BookDatabase;

/**
 * Tab 0: the whole catalog. MainActivity.resetTabs detaches and re-attaches this fragment, which
 * rebuilds the list here; refreshBookList would close the search again and loop.
 */
public class SearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        MainActivity.fragmentViews.put("AllChannelsFragmentView", view);
        new BookListBuilder(getActivity()).populateBookList(BookDatabase.books, view, false);
        return view;
    }
}
