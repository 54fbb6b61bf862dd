/*
 * Verifies that adapters send no data when none is expected. verify probes the adapter of each
 * output action with a one-byte read, skipping adapters of kind CFG. It groups the actions whose
 * read returned by adapter and reports them in one warning under the check's id. When nothing
 * arrived, it calls logError with a null text.
 */
package adapter.channel;

import config.Adapter;
import config.AdapterKind;
import model.OutputAction;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class UnexpectedDataCheck extends ReceiveCheck
{
    private final int timeoutMillis;

    public UnexpectedDataCheck(int _id)
    {
        super(_id);
        timeoutMillis = 50;
    }

    protected void verify(AdapterChannel _channel) throws IOException
    {
        // Keyed by adapter identity, so actions on one Adapter object share one entry and one
        // report line.
        IdentityHashMap<Adapter, List<OutputAction>> adapters = new IdentityHashMap<>();
        for (OutputAction toAdapter : _channel.getProject().findAll(OutputAction.class))
        {
            if (toAdapter.adapter().kind() == AdapterKind.CFG)
                continue;
            try
            {
                // Any read that returns without a timeout counts as data; other IOExceptions
                // propagate. An adapter named by several actions is read once per action.
                _channel.read(toAdapter.adapter(), 1, timeoutMillis);
                List<OutputAction> actionList = adapters.get(toAdapter.adapter());
                if (actionList == null)
                {
                    actionList = new ArrayList<>();
                    adapters.put(toAdapter.adapter(), actionList);
                }
                actionList.add(toAdapter);
            }
            catch (SocketTimeoutException e)
            {
                // nothing received on this adapter
            }
        }
        if (!adapters.isEmpty())
        {
            StringBuilder buffer = new StringBuilder(1024);
            for (Map.Entry<Adapter, List<OutputAction>> unexpectedSend : adapters.entrySet())
            {
                Adapter adapter = unexpectedSend.getKey();
                List<OutputAction> actions = unexpectedSend.getValue();

                if (buffer.length() > 0)
                    buffer.append('\n');
                // For example, adapter a with actions on streams s1 and s2 yields: unexpected data
                // received from adapter 'a' (streams 's1', 's2').
                buffer.append("unexpected data received from adapter '").append(adapter.name()).append("' (streams '").
                        append(actions.get(0).stream().name()).append('\'');
                for (int i = 1; i < actions.size(); i++)
                {
                    buffer.append(", '").append(actions.get(i).stream().name()).append('\'');
                }
                buffer.append(')');
            }
            _channel.logWarning(id, buffer.toString());
        }
        else
            _channel.logError(id, null);
    }
}
