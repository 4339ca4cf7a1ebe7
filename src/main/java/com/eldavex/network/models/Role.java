package com.eldavex.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** A user's place on a team. Parcels carry id, teamId, type and tenureEnd (not the team). */
public class Role implements Parcelable {

    public enum KOIRoleType {
        KOIRoleTypeCoach(1),
        KOIRoleTypeAthlete(2);

        public final int roleType;

        KOIRoleType(int roleType) {
            this.roleType = roleType;
        }
    }

    public Integer id;
    public Integer teamId;
    public int type;
    /** Last day on the team ("2016-06-01"); null while the role is current. */
    public String tenureEnd;
    /** Filled on the client by attachTeams. */
    public Team team;

    public boolean isAthlete() {
        return type == KOIRoleType.KOIRoleTypeAthlete.roleType;
    }

    /** Sets each role's team to the team with its teamId. Teams may be null. */
    public static void attachTeams(List<Team> teams, List<Role> roles) {
        if (teams == null || roles == null) {
            return;
        }
        for (Role role : roles) {
            for (Team team : teams) {
                if (team.id != null && team.id.equals(role.teamId)) {
                    role.team = team;
                    break;
                }
            }
        }
    }

    public Role() {
    }

    protected Role(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        teamId = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readInt();
        tenureEnd = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(teamId);
        dest.writeInt(type);
        dest.writeString(tenureEnd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
