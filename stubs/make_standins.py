#!/usr/bin/python3
# Stand-in (this project's own): the GigaAM v3 recognition model can't be had here.
# GigaAM v3 stand-ins (Debian python3-onnx 1.12): gigaam_v3_conv.onnx makes 64 log-mels per 160-sample
# hop (320-sample Hann window, no centring); model.int8.onnx averages 4 frames per step and scores
# token i+1 by mel bin i, blank 256 by a fixed level. Writes them and tokens.txt to argv[1].
import os, sys
import numpy as np, onnx
from onnx import helper, numpy_helper, TensorProto

F, I = TensorProto.FLOAT, TensorProto.INT64
BLANK_LOGIT = 0.0  # log-mel level a frame's loudest bin must beat to emit a letter


def save(path, nodes, inputs, outputs, constants):
    graph = helper.make_graph(
        [helper.make_node(op, ins, outs, **attrs) for op, ins, outs, attrs in nodes], 'standin',
        [helper.make_tensor_value_info(*i) for i in inputs], [helper.make_tensor_value_info(*o) for o in outputs],
        [numpy_helper.from_array(np.asarray(v), k) for k, v in constants.items()])
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid('', 17)], ir_version=8, producer_name='standin')
    onnx.checker.check_model(model, full_check=True)
    onnx.save(model, path)


out = sys.argv[1] if len(sys.argv) > 1 else '.'
save(os.path.join(out, 'gigaam_v3_conv.onnx'), [
    ('Unsqueeze', ['waveforms', 'axis2'], ['signal'], {}),                      # [1,N,1]
    ('HannWindow', ['window_size'], ['window'], {}),
    ('STFT', ['signal', 'hop', 'window'], ['spectrum'], {}),                     # [1,T,161,2]
    ('ReduceSumSquare', ['spectrum'], ['power'], {'axes': [3], 'keepdims': 0}),  # [1,T,161]
    ('MelWeightMatrix', ['mels', 'window_size', 'rate', 'low', 'high'], ['bank'], {}),
    ('MatMul', ['power', 'bank'], ['mel'], {}),                                  # [1,T,64]
    ('Add', ['mel', 'epsilon'], ['floored'], {}),
    ('Log', ['floored'], ['logmel'], {}),
    ('Transpose', ['logmel'], ['features'], {'perm': [0, 2, 1]}),                # [1,64,T]
    ('Sub', ['waveforms_lens', 'window_size'], ['rest'], {}),
    ('Div', ['rest', 'hop'], ['hops'], {}),
    ('Add', ['hops', 'one'], ['features_lens'], {}),                             # (N-320)/160+1
], [('waveforms', F, [1, 'N']), ('waveforms_lens', I, [1])], [('features', F, [1, 64, 'T']), ('features_lens', I, [1])],
    dict(axis2=np.array([2]), window_size=np.array(320), hop=np.array(160), mels=np.array(64), rate=np.array(16000),
         low=np.float32(0), high=np.float32(8000), epsilon=np.float32(1e-9), one=np.array([1])))

weights = np.zeros((64, 257), np.float32)
weights[np.arange(64), np.arange(1, 65)] = 1                   # token i+1 scores mel bin i
bias = np.full(257, -100, np.float32)
bias[1:65], bias[256] = 0, BLANK_LOGIT
save(os.path.join(out, 'model.int8.onnx'), [
    ('AveragePool', ['features'], ['pooled'], {'kernel_shape': [4], 'strides': [4]}),  # 4x subsampling
    ('Div', ['feature_lengths', 'four'], ['steps'], {}),
    ('Slice', ['pooled', 'zero', 'steps', 'axis2'], ['valid'], {}),             # [1,64,U]
    ('Transpose', ['valid'], ['frames'], {'perm': [0, 2, 1]}),                  # [1,U,64]
    ('MatMul', ['frames', 'weights'], ['scores'], {}),
    ('Add', ['scores', 'bias'], ['logits'], {}),
    ('LogSoftmax', ['logits'], ['log_probs'], {'axis': -1}),                    # [1,U,257]
], [('features', F, [1, 64, 'T']), ('feature_lengths', I, [1])], [('log_probs', F, [1, 'U', 257])],
    dict(four=np.array(4), zero=np.array([0]), axis2=np.array([2]), weights=weights, bias=bias))

tokens = ['\u2581'] + [chr(0x430 + i % 32) for i in range(255)] + ['<blk>']  # '▁', 'а'..'я' repeated
with open(os.path.join(out, 'tokens.txt'), 'w', encoding='utf-8') as f:
    f.writelines(f'{t} {i}\n' for i, t in enumerate(tokens))
