/*
 * Keeps an account's recent-call list as one JSON snapshot under the "recent-calls" feature key,
 * read and rewritten inside Room transactions. Each write decodes the current snapshot, changes a
 * copy and stores it back whole. A deleted-id set keeps removed calls from returning through
 * record or import, and an imported flag makes the message-history import run once.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.domain.model.RecentCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecentCallsRepository(private val database:()->TelbenexDatabase,private val session: SessionManager){
    private val gson=Gson()
    /**
     * deleted only grows, and imported gates importHistory.
     */
    private data class Snapshot(val entries:List<RecentCall> =emptyList(),val deleted:Set<String> =emptySet(),val imported:Boolean =false)
    /**
     * A missing or unparsable value becomes an empty snapshot, so callers never handle null.
     */
    private fun decode(raw:String?)=raw?.let{runCatching{gson.fromJson(it,Snapshot::class.java)}.getOrNull()}?:Snapshot()
    /**
     * Newest first: timestamps 5 and 9 come out as 9, 5.
     */
    fun observe():Flow<List<RecentCall>> = LocalDatabaseObserver.observe{database().featureDao().observe("recent-calls").map{raw->decode(raw).entries.sortedByDescending{it.timestamp}}}
    /**
     * Writes nothing unless the session still matches owner and token and the peer is positive and
     * not the owner.
     */
    suspend fun record(call:RecentCall,owner:Long,token:String?){if(session.uid!=owner||session.token!=token||call.peerUid<=0L||call.peerUid==owner)return
        // A call whose id is already stored or was deleted is silently ignored.
        database().apply{withTransaction{val dao=featureDao();val snapshot=decode(dao.get("recent-calls"));if(call.id !in snapshot.deleted&&snapshot.entries.none{it.id==call.id})dao.put(ChatFeatureState("recent-calls",gson.toJson(snapshot.copy(entries=snapshot.entries+call))))}}}
    // A null id removes every entry and marks the history as imported.
    suspend fun remove(id:String?){database().apply{withTransaction{val dao=featureDao();val snapshot=decode(dao.get("recent-calls"))
        // Removed ids join deleted, so a later record of the same id stays blocked.
        val targets=if(id==null)snapshot.entries.map{it.id}.toSet() else setOf(id);dao.put(ChatFeatureState("recent-calls",gson.toJson(snapshot.copy(entries=snapshot.entries.filterNot{it.id in targets},deleted=snapshot.deleted+targets,imported=if(id==null) true else snapshot.imported))))}}}
    /**
     * Unlike remove, this leaves the imported flag as it was.
     */
    suspend fun removeEntries(ids:List<String>){val account=chatAccount(session,database);account.db.withTransaction{account.check(session);val dao=account.db.featureDao();val snapshot=decode(dao.get("recent-calls"));val removed=ids.toSet();dao.put(ChatFeatureState("recent-calls",gson.toJson(snapshot.copy(entries=snapshot.entries.filterNot{it.id in removed},deleted=snapshot.deleted+removed))))}}
    suspend fun importHistory(){val account=chatAccount(session,database);account.db.withTransaction{val dao=account.db.featureDao();val snapshot=decode(dao.get("recent-calls"));if(snapshot.imported)return@withTransaction;val conversations=account.db.conversationDao().listAll().associateBy{it.convId}
        // Keeps only undeleted voice or video call messages whose conversation exists and whose
        // target is a positive uid other than the account.
        val imported=account.db.messageDao().listAll().filter{!it.deleted&&(it.msgType=="voice_call"||it.msgType=="video_call")}.mapNotNull{row->val conversation=conversations[row.convId]?:return@mapNotNull null;val peer=conversation.targetId;if(peer<=0L||peer==account.uid)return@mapNotNull null;val json=jsonObject(row.payload)
            // Without a callId, the id falls back to the message key's token under a "legacy:"
            // prefix.
            RecentCall(json.text("callId").ifBlank{"legacy:${row.key.token}"},peer,conversations[row.convId]?.name.orEmpty(),row.msgType=="video_call",row.timestamp,json.number("duration").toInt(),"未知",json.text("content").ifBlank{"历史通话"})}
        // Stored entries come first, so distinctBy keeps them: stored a, imported a and b, deleted
        // b gives just the stored a.
        account.check(session);val merged=(snapshot.entries+imported).distinctBy{it.id}.filterNot{snapshot.deleted.contains(it.id)};dao.put(ChatFeatureState("recent-calls",gson.toJson(snapshot.copy(entries=merged,imported=true))))}}
}
