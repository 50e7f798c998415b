"""Stand-in speaker-embedding model: no registry serves a real one, so this builds a tiny ONNX
graph that computes from its input. Features [1, T, 80] (log-mel, mean-normalised over time) give
an embedding [1, 80]: each bin's maximum over time, centred across the bins.

Usage: /usr/bin/python3 stubs/speaker_model.py OUT.onnx   (Debian's python3-onnx)
"""
import sys

from onnx import TensorProto, helper, save

feats = helper.make_tensor_value_info("feats", TensorProto.FLOAT, [1, "T", 80])
embedding = helper.make_tensor_value_info("embedding", TensorProto.FLOAT, [1, 80])
graph = helper.make_graph(
    [
        helper.make_node("ReduceMax", ["feats"], ["peak"], axes=[1], keepdims=0),
        helper.make_node("ReduceMean", ["peak"], ["centre"], axes=[1], keepdims=1),
        helper.make_node("Sub", ["peak", "centre"], ["embedding"]),
    ],
    "speaker_stand_in",
    [feats],
    [embedding],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
save(model, sys.argv[1])
