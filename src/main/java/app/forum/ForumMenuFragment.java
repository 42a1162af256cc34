package app.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import model.ForumSession;

/**
 * The module's "My account" tab: sign in while signed out; then the user's profile, inbox and
 * sent messages and signature; the forum's statistics either way.
 */
public class ForumMenuFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ForumSession session;
    public boolean shownSignedIn;
    public final List<Integer> entries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getContext().getApplicationContext();
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumManager.getSession(moduleId);
        shownSignedIn = session.isSignedIn();
        entries.clear();
        List<String> names = new ArrayList<>();
        if (shownSignedIn) {
            names.add(getString(R.string.signed_in_as, session.user.userName));
            entries.add(R.string.signed_in_as);
            for (int entry : new int[] {R.string.my_profile, R.string.inbox, R.string.sent}) {
                names.add(getString(entry));
                entries.add(entry);
            }
        } else {
            names.add(getString(R.string.sign_in));
            entries.add(R.string.sign_in);
        }
        names.add(getString(R.string.forum_info));
        entries.add(R.string.forum_info);
        if (shownSignedIn) {
            names.add(getString(R.string.signature));
            entries.add(R.string.signature);
        }
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                open(entries.get(position));
            }
        });
        return view;
    }

    public void open(int entry) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        if (entry == R.string.sign_in) {
            startActivity(new Intent(appContext, ForumSignInActivity.class).putExtras(args));
        } else if (entry == R.string.my_profile) {
            startActivity(new Intent(appContext, ForumProfileActivity.class).putExtras(args));
        } else if (entry == R.string.signature) {
            startActivity(new Intent(appContext, ForumSettingsActivity.class).putExtras(args));
        } else if (entry == R.string.inbox || entry == R.string.sent) {
            args.putString("ARG_BOX_ID", entry == R.string.inbox ? "INBOX" : "SENT");
            show(new MessageListFragment(), args);
        } else if (entry == R.string.forum_info) {
            show(new ModuleInfoFragment(), args);
        }
    }

    private void show(Fragment screen, Bundle args) {
        screen.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen)
                .addToBackStack(null).commit();
    }

    /** Back from signing in: the module screen is built again with the signed-in tabs. */
    @Override
    public void onStart() {
        super.onStart();
        if (session.isSignedIn() != shownSignedIn && getActivity() instanceof MainActivity) {
            final MainActivity main = (MainActivity) getActivity();
            getView().post(new Runnable() {
                @Override
                public void run() {
                    main.openModule(appContext.moduleManager.getModule(moduleId));
                }
            });
        }
    }
}
