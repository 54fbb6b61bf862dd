/*
 * Contract for moving raw buffers to and from configured adapters, opening and closing their
 * streams, and reporting through the inherited ReportSink methods; read names no stream, unlike
 * write.
 */
package adapter.channel;

import config.Adapter;
import config.AdapterStream;
import model.Project;

import java.io.IOException;
import java.nio.ByteBuffer;

interface AdapterChannel extends ReportSink, AutoCloseable
{
	void closeAdapter(Adapter _adapter, AdapterStream _stream) throws IOException;
	Project getProject();
	void openAdapter(Adapter _adapter, AdapterStream _stream) throws IOException;
	ByteBuffer read(Adapter _adapter, int _length, int _timeoutMillis) throws IOException;
	void write(Adapter _adapter, AdapterStream _stream, ByteBuffer _buffer) throws IOException;
}
