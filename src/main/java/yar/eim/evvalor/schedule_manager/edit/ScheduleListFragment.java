/*
 * Lists the saved schedules in a RecyclerView, kept in step with the schedules LiveData of the
 * activity-scoped ScheduleViewModel, and offers a button that opens the add form. onCreateView
 * inflates the layout and calls setupViews, which fetches the view model before building the
 * adapter and observer that need it. An update with the same non-zero count rebinds the visible
 * rows in place and delays a full adapter refresh by 400 ms. Any other update toggles the
 * empty-list view and refreshes at once. Both paths share one Handler, so only the latest delayed
 * refresh can run.
 */
package yar.eim.evvalor.schedule_manager.edit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.List;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.activity.MainActivity;
import app.evvalor.fragments.BaseFragment;
import evvalor.schedule_manager.ScheduleTimerEntity;

public final class ScheduleListFragment extends BaseFragment {
   private HashMap cachedViews;
   private View emptyListView;
   /**
    * Runs the delayed full refresh; emptying its queue cancels any refresh still waiting.
    */
   private final Handler handler = new Handler();
   private FloatingActionButton mFabAdd;
   private ScheduleAdapter recyclerAdapter;
   private RecyclerView recyclerView;
   private ScheduleViewModel viewModel;

   /**
    * These static accessors let the anonymous listeners and observer reach private fields.
    */
   public static final View getEmptyListView(ScheduleListFragment fragment) {
      return fragment.emptyListView;
   }

   public static final Handler getHandler(ScheduleListFragment fragment) {
      return fragment.handler;
   }

   public static final ScheduleAdapter getRecyclerAdapter(ScheduleListFragment fragment) {
      return fragment.recyclerAdapter;
   }

   public static final RecyclerView getRecyclerView(ScheduleListFragment fragment) {
      return fragment.recyclerView;
   }

   public static final ScheduleViewModel getViewModel(ScheduleListFragment fragment) {
      return fragment.viewModel;
   }

   private final void setupFab(View rootView) {
      View fabView = rootView.findViewById(R.id.fab_add);
      this.mFabAdd = (FloatingActionButton)fabView;
      FloatingActionButton fab = this.mFabAdd;
      fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // isFull asks the singleton store. When it is full, only a toast is shown and no form
            // is started.
            if (ScheduleListFragment.getViewModel(ScheduleListFragment.this).isFull()) {
               Toast.makeText(ScheduleListFragment.this.getContext(), R.string.schedule_manager_max_size_message, Toast.LENGTH_SHORT).show();
            } else {
               // This clears any pending edit and publishes a default form before the add screen
               // opens, so saveCurrent later adds a schedule rather than editing one.
               ScheduleListFragment.getViewModel(ScheduleListFragment.this).startNewForm();
               MainActivity activity = (MainActivity)ScheduleListFragment.this.getActivity();
               if (activity != null) {
                  activity.showFragment(ScheduleAddEditFragment.class, null, true);
               }

            }
         }
      });
   }

   private final void setupActivityTitle() {
      MainActivity activity = (MainActivity)this.getActivity();
      if (activity != null) {
         activity.setTitle(R.string.schedule);
         activity.onFragmentChanged(ScheduleListFragment.class.getName());
      }

   }

   private final void setupRecyclerView(View rootView) {
      View foundView = rootView.findViewById(R.id.empty_list_view);
      this.emptyListView = foundView;
      foundView = rootView.findViewById(R.id.schedulers_recycler_view);
      this.recyclerView = (RecyclerView)foundView;
      // The adapter needs the view model, which is why setupViews assigns it before calling this
      // method.
      this.recyclerAdapter = new ScheduleAdapter(this, this.viewModel);
      Context context = getContext();
      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      this.recyclerView.setAdapter(this.recyclerAdapter);
      this.recyclerView.setLayoutManager(layoutManager);
      // The observer is tied to the view lifecycle, so it stops at onDestroyView. Each new view
      // registers again, and LiveData hands it the latest list right away.
      this.viewModel.getSource().getSchedules().observe(this.getViewLifecycleOwner(), new Observer() {
         @Override
         public void onChanged(Object value) {
            this.updateSchedules((List)value);
         }

         public final void updateSchedules(final List<ScheduleTimerEntity> schedules) {
            // Same number of schedules: rebind the visible holders in place and refresh the whole list later
            if (!schedules.isEmpty() && !ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).getItems().isEmpty() && schedules.size() == ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).getItems().size()) {
               // Swapping the items first makes getItems in the loop below return the new entries.
               ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).setItems(schedules, false);
               int count = ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).getItemCount();

               for(int index = 0; index < count; ++index) {
                  ScheduleTimerEntity schedule = (ScheduleTimerEntity)ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).getItems().get(index);
                  // This gives null for rows that are not laid out, so only visible rows are
                  // rebound here. The delayed refresh covers the rest.
                  ScheduleAdapter.ScheduleViewHolder holder = (ScheduleAdapter.ScheduleViewHolder)ScheduleListFragment.getRecyclerView(ScheduleListFragment.this).findViewHolderForAdapterPosition(index);
                  if (holder != null) {
                     // True only for the final position; with 3 items, only index 2 passes true.
                     holder.bind(schedule, index == ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).getItemCount() - 1);
                  }
               }

               // Each same-size update restarts the 400 ms wait, so a burst of updates ends in one
               // refresh with the last list.
               ScheduleListFragment.getHandler(ScheduleListFragment.this).removeCallbacksAndMessages((Object)null);
               ScheduleListFragment.getHandler(ScheduleListFragment.this).postDelayed(new Runnable() {
                  @Override
                  public final void run() {
                     ScheduleAdapter adapter = ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this);
                     adapter.setItems(schedules, true);
                  }
               }, 400L);
            } else {
               View emptyView = ScheduleListFragment.getEmptyListView(ScheduleListFragment.this);
               byte visibility;
               if (!schedules.isEmpty()) {
                  // 8 is View.GONE and 0 is View.VISIBLE, so the empty view shows only for an
                  // empty list. For example, going from 0 to 1 schedule takes this branch and
                  // hides it.
                  visibility = 8;
               } else {
                  visibility = 0;
               }

               emptyView.setVisibility(visibility);
               // A refresh still pending from a same-size update would bring back its older list.
               ScheduleListFragment.getHandler(ScheduleListFragment.this).removeCallbacksAndMessages((Object)null);
               ScheduleListFragment.getRecyclerAdapter(ScheduleListFragment.this).setItems(schedules, true);
            }
         }
      });
   }

   private final void setupViews(View rootView) {
      // Activity scope makes this the same instance that RemoveConfirmDialog uses.
      ViewModel provided = ViewModelProviders.of(requireActivity()).get(ScheduleViewModel.class);
      this.viewModel = (ScheduleViewModel)provided;
      this.setupRecyclerView(rootView);
      this.setupFab(rootView);
   }

   public void clearCachedViews() {
      HashMap views = this.cachedViews;
      if (views != null) {
         views.clear();
      }

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Sets the title and reports this fragment to the activity once the activity exists.
      this.setupActivityTitle();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_schedule, container, false);
      // Runs for each newly created view, so every view gets its own adapter and observer.
      this.setupViews(view);
      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCachedViews();
   }
}
