package com.elvetec.happywe.models;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiGroup;

import java.util.List;

/**
 * A group of the user. id is the local row id (what connections point at through localGroupId);
 * groupId is the server's id.
 */
@Entity(tableName = "groups")
public class Group {
    @PrimaryKey(autoGenerate = true)
    public Long id;
    public int groupId;
    public String name;
    public int type;
    public boolean isWorkTeam;
    public int sortOrder;
    public boolean hasNewMessages;

    public Group(){}

    public Group(ApiGroup group) {
        update(group);
    }

    /**
     * Copies the server fields; the local id and hasNewMessages are kept.
     */
    public void update(ApiGroup group) {
        this.groupId = group.id;
        this.name = group.name;
        this.type = group.type;
        this.isWorkTeam = group.team != null;
        this.sortOrder = group.sortOrder;
    }

    /**
     * Only plain groups that are not a work team can be renamed or deleted.
     */
    public boolean isEditable() {
        return !isWorkTeam && type == ApiGroup.TYPE_NORMAL;
    }

    /**
     * Connections in cafe groups and work teams cannot be moved to other groups.
     */
    public boolean isLongPressable() {
        return !isWorkTeam && type != ApiGroup.TYPE_OGT_CAFE && type != ApiGroup.TYPE_OGT_COMPANY_CAFE;
    }

    public int getNewUpdateCount(Context context) {
        if (id == null) return 0;
        return AppDatabase.getInstance(context).connectionDao().getNewUpdateCountForGroup(id);
    }

    /**
     * A group not stored yet takes over the row of the same server group, if there is one.
     */
    public void save() {
        if (AppDatabase.getContext() == null) return;
        GroupDao groupDao = AppDatabase.getInstance(AppDatabase.getContext()).groupDao();
        if (this.id == null) {
            Group local = groupDao.getGroup(this.groupId);
            if (local == null) {
                groupDao.insert(this);
                return;
            }
            this.id = local.id;
            this.hasNewMessages = local.hasNewMessages;
        }
        groupDao.update(this);
    }

    public static Group getGroup(Context context, int groupId) {
        return AppDatabase.getInstance(context).groupDao().getGroup(groupId);
    }

    /**
     * In sort order.
     */
    public static List<Group> getGroups(Context context) {
        return AppDatabase.getInstance(context).groupDao().getAll();
    }
}
