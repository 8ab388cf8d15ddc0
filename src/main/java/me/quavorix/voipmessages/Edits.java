/*
 * Detects edit messages with a regex, then matches each one to the message it revises using
 * edit-distance similarity. Matching is done oldest first, and pending new bodies are kept in a
 * map so that a second edit of the same message is compared against the first edit's text. A final
 * pass drops the edit messages and writes the new bodies onto the targets.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Edit folding: an edit arrives as a separate message whose body is an "Edited to “...”"
 *  phrase (in several languages). {@link #fold} pairs each edit with the earlier message it
 *  revises (same sender, within a day and 40 messages, similar text) and folds it in. */
abstract class Edits{
    // "<edit phrase>[:] “(the new text)”" - the enclosing quotes are required, in any of several styles.
    private static final Pattern EDIT=Pattern.compile("^(edited to|editado a|edit\u00f3 a|se edit\u00f3 a|editado para|editou para|a modifi\u00e9 en|modifi\u00e9 en|a \u00e9t\u00e9 modifi\u00e9 en|bearbeitet zu|bearbeitet|ge\u00e4ndert in|ge\u00e4ndert zu|modificato in|ha modificato in|bewerkt naar|gewijzigd in):?\\s*[\u201c\"\u201d\u00ab\u201e\u201a]([\\s\\S]*)[\u201d\"\u201c\u00bb\u2018\u2019]$",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);

    /** The new body of an edit message, or null if {@code body} isn't an edit or the new body is blank. */
    static String parse(String body){
        // The body is trimmed first, so whitespace outside the quotes does not stop a match.
        if(body==null)return null;Matcher m=EDIT.matcher(body.trim());
        if(!m.matches())return null;
        // The default \s does not cover no-break and narrow no-break spaces, so those are listed
        // explicitly.
        String nw=m.group(2).replaceAll("^[\\s\\u00a0\\u202f]+|[\\s\\u00a0\\u202f]+$","");
        return !nw.isEmpty()?nw:null;
    }

    /** Mutates {@code msgs} in place (chronologically sorted, oldest first): drops each matched
     *  edit message and gives the message it revises the new body. Returns each revised
     *  message's body history (original plus edits) keyed by its id. */
    static HashMap<Long,List<Version>> fold(ArrayList<Store.Msg> msgs){
        java.util.HashSet<Long>edits=new java.util.HashSet<>();java.util.HashMap<Long,String>nb=new java.util.HashMap<>();
        java.util.HashMap<Long,List<Version>>hist=new java.util.HashMap<>();
        for(int i=0;i<msgs.size();i++){
            // A failed message is never treated as an edit, although it can still be the target of
            // one.
            Store.Msg e=msgs.get(i);if("failed".equals(e.status))continue;
            String nw=parse(e.body);if(nw==null)continue;
            // This is the author key: an incoming message uses its sender (the group member) or
            // else the contact, and every outgoing message is "me".
            String who=e.in()?(e.sender!=null?e.sender:e.contact):"me";
            Store.Msg best=null;double sim=-1;Store.Msg second=null;double sim2=-1;int nrecent=0;
            // The scan looks back at most 40 messages and, because the list is sorted, stops at
            // the first one more than 24 hours older than the edit.
            for(int j=i-1;j>=0&&j>=i-40;j--){Store.Msg p=msgs.get(j);if(e.ts-p.ts>86_400_000L)break;
                if(edits.contains(p.id))continue;
                String ps=p.in()?(p.sender!=null?p.sender:p.contact):"me";
                // A candidate must have the same author, must not itself be an edit, and must not
                // be a tapback.
                if(!Objects.equals(ps,who)||parse(p.body)!=null||Reactions.isTapback(p.body))continue;
                // An earlier edit in this pass may already have changed p; compare against its latest body.
                String pb=nb.containsKey(p.id)?nb.get(p.id):p.body;
                if(pb.trim().isEmpty())continue;
                // Candidates within 20 minutes: the most similar one wins if it is similar enough
                // or the only one. Older candidates need closer similarity. Similarity is
                // 1 - normalized edit distance over at most 600 code points.
                String pn=Reactions.norm(pb).toLowerCase(),bn=Reactions.norm(nw).toLowerCase();
                // The cap bounds the distance table at 600 by 600 cells.
                int[]a=pn.codePoints().limit(600).toArray(),b=bn.codePoints().limit(600).toArray();
                int[]row=new int[b.length+1];for(int k=0;k<=b.length;k++)row[k]=k;
                for(int x=1;x<=a.length;x++){int[]nu=new int[b.length+1];nu[0]=x;
                    // This is Levenshtein distance with a rolling row; row always holds the
                    // previous row of the table.
                    for(int y=1;y<=b.length;y++)nu[y]=Math.min(Math.min(row[y]+1,nu[y-1]+1),row[y-1]+(a[x-1]==b[y-1]?0:1));row=nu;}
                // For example, "see you at 5" against "see you at 6" has distance 1 over 12 code
                // points, giving 0.917. Two empty strings give 1.0.
                double s=a.length==0&&b.length==0?1.0:1.0-row[b.length]/(double)Math.max(a.length,b.length);
                if(e.ts-p.ts<=20*60_000L){nrecent++;if(s>sim){sim=s;best=p;}}
                else if(s>sim2){sim2=s;second=p;}
            }
            // For example, with two recent candidates whose best score is 0.3, the edit falls back
            // to the older candidate only if that one scores at least 0.6. A lone recent candidate
            // is accepted whatever its score.
            if(best==null||(sim<0.4&&nrecent!=1)){if(second!=null&&sim2>=0.6)best=second;else best=null;}// otherwise fall back to an older, closely similar message
            if(best==null)continue;
            edits.add(e.id); // the edit message itself is removed below
            // On the first edit of a message, its history starts with the original body and time.
            List<Version>h=hist.get(best.id);if(h==null){h=new ArrayList<>();h.add(new Version(best.ts,best.body));hist.put(best.id,h);}
            h.add(new Version(e.ts,nw));nb.put(best.id,nw);
        }
        if(edits.isEmpty())return hist;
        ArrayList<Store.Msg>kept=new ArrayList<>();
        for(Store.Msg m:msgs){
            if(edits.contains(m.id))continue;
            // The Msg objects are changed in place, so anyone else holding them sees the new body.
            String nw=nb.get(m.id);if(nw!=null)m.body=nw;
            kept.add(m);
        }
        // The list's contents are replaced rather than the list itself, so the caller's list
        // reference stays valid.
        msgs.clear();msgs.addAll(kept);
        return hist;
    }

    // One entry of a message's body history.
    static final class Version{final String body;final long ts;Version(long ts,String body){this.body=body;this.ts=ts;}}
}
