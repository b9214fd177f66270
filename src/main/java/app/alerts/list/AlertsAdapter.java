/*
 * Backs an expandable list in which each group row is one Alert and its children are that route's
 * non-empty messages, up to three of them: disruption, detour and information. Groups come only
 * from a list passed to setAlerts, which also builds messagesByRoute, a per-route map from
 * MessageType to message text. getChildrenCount, getChild and getChildView read that map rather
 * than the Alert. getChild turns a child position into a MessageType by a fixed ranking, and
 * getChildView uses that type to choose the header string and which indicator view to show. Each
 * group row's remove button hands that group's Alert to the RemoveListener given to the
 * constructor.
 */
package app.alerts.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the data displayed in the alerts expandable list view.
 */
public class AlertsAdapter extends BaseExpandableListAdapter {

	/**
	 * Kinds of child message; setAlerts maps INFORMATION to the alert's advisory message,
	 * DISRUPTION to its current message and DETOUR to its detour message.
	 */
	public enum MessageType {
		INFORMATION,
		DISRUPTION,
		DETOUR
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Maps a child position to a message type by rank: disruption, then detour, then information,
	 * skipping any type the route lacks. Cases fall through when nothing matches, and an empty map
	 * ends at null. Example: a route with disruption and information gives DISRUPTION at 0 and
	 * INFORMATION at 1, since the second case finds no detour. A route with only detour and
	 * information gives DETOUR at 0, and position 1 takes the else branch to INFORMATION.
	 */
	@Override
	public MessageType getChild(int groupIndex, int childIndex) {

		if (alerts.get(groupIndex) == null) {
			return null;
		}

		String routeId = alerts.get(groupIndex).getRouteId();
		HashMap<MessageType, String> messages = messagesByRoute.get(routeId);

		// The pre-defined order of the child list items. A case that finds no match falls through to the next rank.
		switch (childIndex) {
			case FIRST_CHILD:
				// Rank and select the first child item.
				if (messages.containsKey(MessageType.DISRUPTION))
					return MessageType.DISRUPTION;
				else if (messages.containsKey(MessageType.DETOUR))
					return MessageType.DETOUR;
				else if (messages.containsKey(MessageType.INFORMATION))
					return MessageType.INFORMATION;
			case SECOND_CHILD:
				if (messages.containsKey(MessageType.DISRUPTION)) {
					// Always rank and select detour second (disruption first).
					if (messages.containsKey(MessageType.DETOUR))
						return MessageType.DETOUR;
					else if (messages.containsKey(MessageType.INFORMATION))
						return MessageType.INFORMATION;
				} else {
					// Always rank and select information second (detour first).
					if (messages.containsKey(MessageType.INFORMATION))
						return MessageType.INFORMATION;
				}
			// Reached for position 2 or by fall-through; when all three types are present,
			// position 2 is INFORMATION.
			case THIRD_CHILD:
				if (messages.containsKey(MessageType.INFORMATION))
					return MessageType.INFORMATION;
		}

		return null;
	}

	/**
	 * Child ids are their positions, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupIndex, int childIndex) {
		return childIndex;
	}

	/**
	 * Fills the child row for the type getChild picks, and inflates the child layout only when the
	 * list passes no recycled view.
	 */
	@Override
	public View getChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent) {

		// Get messages for this child item.
		String routeId = alerts.get(groupIndex).getRouteId();
		HashMap<MessageType, String> messages = messagesByRoute.get(routeId);
		MessageType messageType = getChild(groupIndex, childIndex);
		String message = messages.get(messageType);
		Alert alert = alerts.get(groupIndex);

		if (message != null && alert != null) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alerts_list_child, parent, false);
			}

			TextView headerText = convertView.findViewById(R.id.alerts_row_message_header);
			TextView messageText = convertView.findViewById(R.id.alerts_row_route_message_text);
			RelativeLayout currentIndicator = convertView.findViewById(R.id.alert_current_indicator);
			RelativeLayout advisoryIndicator = convertView.findViewById(R.id.alert_advisory_indicator);
			RelativeLayout detourIndicator = convertView.findViewById(R.id.alert_detour_indicator);

			// All three indicators are hidden first because a recycled view may still show the one
			// set for an earlier child; exactly one is then shown below.
			currentIndicator.setVisibility(View.GONE);
			advisoryIndicator.setVisibility(View.GONE);
			detourIndicator.setVisibility(View.GONE);

			// The header uses the same localized group names that NotificationChannels gives its
			// channel groups.
			StringBuilder messageBuilder = new StringBuilder();

			if (messageType.equals(MessageType.INFORMATION)) {
				messageBuilder.append(context.getString(R.string.notification_group_information));
				advisoryIndicator.setVisibility(View.VISIBLE);
			} else if (messageType.equals(MessageType.DISRUPTION)) {
				messageBuilder.append(context.getString(R.string.notification_group_disruption));
				currentIndicator.setVisibility(View.VISIBLE);
			} else if (messageType.equals(MessageType.DETOUR)) {
				messageBuilder.append(context.getString(R.string.notification_group_detour));
				detourIndicator.setVisibility(View.VISIBLE);
			}

			headerText.setText(messageBuilder);
			messageText.setText(message);
		}

		// Padding is set on every call, not only on inflation, so a recycled view that was once
		// the first child loses its extra top padding.
		int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.alert_child_outer_padding);
		convertView.setPadding(defaultPadding, 0, defaultPadding, defaultPadding);

		// Add more top padding for the first child item.
		if (childIndex == FIRST_CHILD) {
			convertView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
		}

		return convertView;
	}

	/**
	 * Counts the non-null entries in the route's cached map, for example 2 for a route with
	 * disruption and information. Because setAlerts stores only non-empty messages, this equals
	 * the number of positions getChild can resolve. A null entry in the alerts list has no
	 * children.
	 */
	@Override
	public int getChildrenCount(int groupIndex) {

		int childCount = 0;

		if (alerts.get(groupIndex) != null) {

			String routeId = alerts.get(groupIndex).getRouteId();
			HashMap<MessageType, String> messages = messagesByRoute.get(routeId);

			if (messages.get(MessageType.INFORMATION) != null) childCount++;
			if (messages.get(MessageType.DISRUPTION) != null) childCount++;
			if (messages.get(MessageType.DETOUR) != null) childCount++;
		}

		return childCount;
	}

	@Override
	public Alert getGroup(int groupIndex) {
		return alerts.get(groupIndex);
	}

	/**
	 * The constructor and setAlerts never assign null to alerts, so in practice this is the list
	 * size.
	 */
	@Override
	public int getGroupCount() {
		if (alerts != null)
			return alerts.size();
		return 0;
	}

	@Override
	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so no state from another group
	 * carries over.
	 */
	@Override
	public View getGroupView(final int groupIndex, boolean isExpanded, View convertView, ViewGroup parent) {

		final Alert alert = getGroup(groupIndex);
		final View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.alerts_list_row, parent, false);

		RelativeLayout currentIndicator = view.findViewById(R.id.alert_current_indicator);
		RelativeLayout advisoryIndicator = view.findViewById(R.id.alert_advisory_indicator);
		RelativeLayout detourIndicator = view.findViewById(R.id.alert_detour_indicator);
		TextView routeNumberView = view.findViewById(R.id.alertsrow_route_number_text);
		View separator = view.findViewById(R.id.alert_list_seperator_line);
		Button removeButton = view.findViewById(R.id.remove_alert_button);

		currentIndicator.setVisibility(View.GONE);
		advisoryIndicator.setVisibility(View.GONE);
		detourIndicator.setVisibility(View.GONE);
		removeButton.clearAnimation();
		separator.setVisibility(View.VISIBLE);

		// The first row has no separator line above it.
		if (groupIndex == 0) {
			separator.setVisibility(View.GONE);
		}

		if (alert != null) {

			routeNumberView.setText(alert.getRouteName());

			// These indicators read the Alert directly, not messagesByRoute, using the same
			// non-empty test as setAlerts.
			if (alert.getCurrentMessage() != null && !alert.getCurrentMessage().isEmpty()) {
				currentIndicator.setVisibility(View.VISIBLE);
			}

			if (alert.getAdvisoryMessage() != null && !alert.getAdvisoryMessage().isEmpty()) {
				advisoryIndicator.setVisibility(View.VISIBLE);
			}

			if (alert.getDetourMessage() != null && !alert.getDetourMessage().isEmpty()) {
				detourIndicator.setVisibility(View.VISIBLE);
			}

			// Normal alert color set here.
			routeNumberView.setTextColor(Color.parseColor("#545454"));

			// If there are no alert messages, gray out the route name.
			if (alert.getCurrentMessage() != null
					&& alert.getCurrentMessage().isEmpty()
					&& (alert.getDetourMessage() == null || alert.getDetourMessage().isEmpty())
					&& (alert.getAdvisoryMessage() == null || alert.getAdvisoryMessage().isEmpty())) {
				// The route name is grayed only when the current message is present but empty and
				// the other two messages are null or empty; a null current message keeps the
				// normal color.
				routeNumberView.setTextColor(context.getResources().getColor(R.color.pleasant_light_grey));
			}

			// When clicked, the handler looks the alert up again by position instead of using the
			// one bound here. It then rotates the button and passes the alert to the listener, if
			// one was given.
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Alert alert_reference = getGroup(groupIndex);
					Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_remove_button);
					view.startAnimation(rotateAnimation);
					if (listener != null) {
						listener.removeAlert(alert_reference);
					}
				}
			});
		}

		return view;
	}

	/**
	 * Returns false because ids are positions, and positions shift when setAlerts swaps the list.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children only display text, so none can be selected.
	 */
	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return false;
	}

	/**
	 * Sets a new alerts list and updates the cache of displayable messages.
	 *
	 * @param alerts The new list of alerts.
	 */
	public void setAlerts(List<Alert> alerts) {

		// A null list keeps the previous alerts and cache, but listeners are still notified.
		if (alerts != null) {

			// The list is held by reference, so changes the caller later makes to it appear after
			// the next notify.
			this.alerts = alerts;

			// Cache the displayable message data.
			for (final Alert alert : alerts) {

				messagesByRoute.put(alert.getRouteId(), new HashMap<MessageType, String>());

				if (messagesByRoute.containsKey(alert.getRouteId())) {

					// Only non-empty messages are stored, so getChildrenCount and getChild see a
					// type only when it has text. Alerts that share a route id share one entry,
					// and the later alert in the list wins.
					HashMap<MessageType, String> messages = new HashMap<MessageType, String>();

					if (alert.getAdvisoryMessage() != null && !alert.getAdvisoryMessage().isEmpty()) {
						messages.put(MessageType.INFORMATION, alert.getAdvisoryMessage());
					}

					if (alert.getCurrentMessage() != null && !alert.getCurrentMessage().isEmpty()) {
						messages.put(MessageType.DISRUPTION, alert.getCurrentMessage());
					}

					if (alert.getDetourMessage() != null && !alert.getDetourMessage().isEmpty()) {
						messages.put(MessageType.DETOUR, alert.getDetourMessage());
					}

					messagesByRoute.put(alert.getRouteId(), messages);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Child positions used by getChild and getChildView; a group has at most three children, one
	 * per MessageType.
	 */
	private static final int FIRST_CHILD = 0;
	private static final int SECOND_CHILD = 1;
	private static final int THIRD_CHILD = 2;

	private Context context;
	private List<Alert> alerts;
	/**
	 * Maps each route id to that route's non-empty messages by type; setAlerts fills it.
	 */
	private HashMap<String, HashMap<MessageType, String>> messagesByRoute;
	/**
	 * May be null, in which case the remove button only animates.
	 */
	private RemoveListener listener = null;

	/**
	 * Creates a new alerts adapter.
	 *
	 * @param context The context used to instantiate the adapter.
	 */
	public AlertsAdapter(Context context, RemoveListener listener) {

		this.alerts = new ArrayList<>();
		this.messagesByRoute = new HashMap<>();
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Receives the Alert whose remove button was pressed; the adapter itself leaves its list
	 * unchanged.
	 */
	public interface RemoveListener {
		void removeAlert(Alert alert);
	}
}
