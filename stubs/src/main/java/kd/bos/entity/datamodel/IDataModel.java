// Stand-in for the host form platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntries);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryRows(String entryKey, int[] rows);

	void deleteEntryData(String entryKey);

	void updateEntryCache(DynamicObjectCollection rows);

	void setDataChanged(boolean changed);

	void beginInit();

	void endInit();
}
