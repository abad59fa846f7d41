/*
 * Validates a flow's metadata in one pass over its items, followed by a reachability walk. check
 * collects start events, counts end events and turns each line whose endpoints both exist into an
 * edge of a successor map. reach then walks that map breadth-first from the single start. Each
 * problem becomes an ErrorInfo with a localized message, and success is true only when no error
 * was added.
 */
package kd.bos.kflow.meta.validator.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.SequenceAp;
import kd.bos.kflow.meta.event.EndEventAp;
import kd.bos.kflow.meta.event.StartEventAp;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * Checks a flow's structure: it has a key, one start event and one end event, its lines join
 * elements that exist, and every node of the flow can be reached from the start.
 */
public class KFlowValidator {
    /**
     * The resource project name used for every localized message lookup.
     */
    private static final String BOS_KFLOW_METADATA = "bos-kflow-metadata";

    private KFlowValidator() {
    }

    /**
     * @return {"success": Boolean, "errors": List of ErrorInfo}
     */
    public static Map<String, Object> check(KFlowMetadata metadata, String oldMetadataJson) {
        // Errors are collected rather than thrown, so a single call reports every problem it
        // finds.
        List<ErrorInfo> errors = new ArrayList<>();
        KFlowRootAp root = metadata.getRoot();
        if (root == null || StringUtils.isBlank(root.getKey())) {
            // Without a root there is no id to attach, so this error's element id is null.
            errors.add(new ErrorInfo(root == null ? null : root.getId(), null,
                    ResManager.loadKDString("K流标识不能为空。", "KFlowValidator_0", BOS_KFLOW_METADATA)));
        }
        List<AbstractKFlowElement> starts = new ArrayList<>();
        int ends = 0;
        Map<String, List<String>> next = new HashMap<>();
        for (AbstractKFlowElement item : metadata.getItems()) {
            if (item instanceof StartEventAp) {
                starts.add(item);
            } else if (item instanceof EndEventAp) {
                ends++;
            } else if (item instanceof SequenceAp) {
                SequenceAp line = (SequenceAp) item;
                // A line with a missing origin or destination is reported and left out of the
                // successor map, so it can never make a node reachable.
                if (metadata.getElement(line.getOriginId()) == null || metadata.getElement(line.getDestId()) == null) {
                    errors.add(new ErrorInfo(line.getId(), line.getKey(),
                            ResManager.loadKDString("连线的起点或终点不存在。", "KFlowValidator_3", BOS_KFLOW_METADATA)));
                } else {
                    next.computeIfAbsent(line.getOriginId(), k -> new ArrayList<>()).add(line.getDestId());
                }
            }
        }
        // Both zero and two start events are errors. With two starts, the reachability check below
        // is also skipped.
        if (starts.size() != 1) {
            errors.add(new ErrorInfo(null, null, ResManager.loadKDString("K流必须有且只有一个开始节点。", "KFlowValidator_1", BOS_KFLOW_METADATA)));
        }
        if (ends != 1) {
            errors.add(new ErrorInfo(null, null, ResManager.loadKDString("K流必须有且只有一个结束节点。", "KFlowValidator_2", BOS_KFLOW_METADATA)));
        }
        // Reachability runs only with exactly one start and a root. Example: lines S->A and A->E
        // give reached {S, A, E}, so a node B under the root with no incoming line is reported.
        if (starts.size() == 1 && root != null) {
            Set<String> reached = reach(starts.get(0).getId(), next);
            for (AbstractKFlowElement item : metadata.getItems()) {
                // Roots, lines and parameters are not steps of the flow, so they are never
                // required to be reachable. Only items whose parent is the root are checked.
                boolean node = !(item instanceof KFlowRootAp || item instanceof SequenceAp || item instanceof ParameterAp);
                if (node && root.getId().equals(item.getParentId()) && !reached.contains(item.getId())) {
                    errors.add(new ErrorInfo(item.getId(), item.getKey(), String.format(
                            ResManager.loadKDString("节点%s无法从开始节点到达。", "KFlowValidator_4", BOS_KFLOW_METADATA),
                            item.getName() == null ? item.getId() : item.getName().toString())));
                }
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        return result;
    }

    /**
     * ArrayDeque.poll takes ids in insertion order, which makes the walk breadth-first. A false
     * return from the set's add means the id was already visited, so a cycle such as A->B->A ends.
     * An id with no outgoing lines adds nothing.
     */
    private static Set<String> reach(String startId, Map<String, List<String>> next) {
        Set<String> reached = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.add(startId);
        while (!todo.isEmpty()) {
            String id = todo.poll();
            if (reached.add(id)) {
                todo.addAll(next.getOrDefault(id, List.of()));
            }
        }
        return reached;
    }
}
